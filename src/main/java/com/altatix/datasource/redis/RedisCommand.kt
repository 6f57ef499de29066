package com.altatix.datasource.redis

/** A command: name, arguments, and kind. */
data class RedisCommand(val name: String, val args: List<String>, val kind: RedisCommandKind)

package com.altatix.datasource.redis

/** One decoded node of a collection value. */
data class RedisEntry(
  val value: RedisValue,
  val field: String? = null,
  val index: Long? = null,
  val score: String? = null,
)

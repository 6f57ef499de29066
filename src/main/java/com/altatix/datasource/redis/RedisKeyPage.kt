package com.altatix.datasource.redis

/** One cursor-based page of keys. */
data class RedisKeyPage(
  val keys: List<RedisKey>,
  val cursor: String,
  val done: Boolean,
  val server: String? = null,
)

/*
 * Describes one key with type, TTL, optional size, memory, value, entries, cursor and existence
 * flag.
 */
package com.altatix.datasource.redis

data class RedisKeyDetail(
  val key: String,
  val type: String,
  val ttlMillis: Long,
  val size: Long?,
  val memory: Long?,
  val value: RedisValue? = null,
  val entries: List<RedisEntry>? = emptyList(),
  val next: String? = null,
  val exists: Boolean = true,
)

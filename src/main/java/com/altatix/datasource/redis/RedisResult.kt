/*
 * Holds a command's name, kind, reply value and a millisecond count.
 */
package com.altatix.datasource.redis

data class RedisResult(
  val command: String,
  val kind: RedisCommandKind,
  val reply: RedisValue,
  val millis: Long,
)

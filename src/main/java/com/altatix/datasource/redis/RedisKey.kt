/*
 * Holds one key's name, its type, and time-to-live in milliseconds.
 */
package com.altatix.datasource.redis

data class RedisKey(val key: String, val type: String, val ttlMillis: Long)

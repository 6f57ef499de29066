/*
 * Pairs a command line with a write-confirmation flag that defaults to false.
 */
package com.altatix.datasource.redis

data class RedisRequest(val line: String = "", val confirmWrite: Boolean = false)

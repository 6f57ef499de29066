/*
 * Result of a connection check: only ok and message are required, and every other field defaults
 * to null, an empty list or zero.
 */
package com.altatix.datasource.connection

data class ConnectionCheck(
    val ok: Boolean,
    val message: String,
    val stage: String? = null,
    val server: String? = null,
    val encrypted: Boolean? = null,
    val user: String? = null,
    val capabilities: List<String> = emptyList(),
    val millis: Long = 0L,
    val missing: String? = null,
)

/*
 * One connection's settings as a read-only value; port, passwordFrom, via and tunnelledFrom may be
 * null, and options defaults to empty.
 */
package com.altatix.datasource.connection

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls
import com.altatix.datasource.tunnel.Via
import com.altatix.secrets.SecretRef

/**
 * Every property is a val, so changing a profile means calling copy(), which leaves the original
 * instance unchanged.
 */
data class ConnectionProfile(
    val id: String,
    val name: String,
    val engine: DatabaseEngine,
    val host: String,
    val port: Int?,
    val database: String,
    val user: String,
    val tls: Tls,
    val writes: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val passwordFrom: SecretRef? = null,
    val options: Map<String, String> = emptyMap(),
    val via: Via? = null,
    val tunnelledFrom: String? = null,
)

/*
 * Holds the input for one connection: engine and TLS mode are plain strings, TLS defaulting to
 * "disable", port and password may be null, and every field has a default.
 */
package com.altatix.datasource.connection

import com.altatix.datasource.tunnel.Via
import com.altatix.secrets.SecretRef

/**
 * Unlike ConnectionView, this carries a password field alongside passwordFrom.
 */
data class ConnectionRequest(
    val name: String = "",
    val engine: String = "",
    val host: String = "",
    val port: Int? = null,
    val database: String = "",
    val user: String = "",
    val password: String? = null,
    val tls: String = "disable",
    val writes: Boolean = false,
    val found: String? = null,
    val remember: Boolean = false,
    val passwordFrom: SecretRef? = null,
    val options: Map<String, String> = emptyMap(),
    /** The tunnel to connect through, or `null` for a direct connection. */
    val via: Via? = null,
)

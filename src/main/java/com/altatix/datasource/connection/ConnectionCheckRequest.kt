/*
 * Pairs the connection settings to check with an optional id, which defaults to null.
 */
package com.altatix.datasource.connection

data class ConnectionCheckRequest(
    val connection: ConnectionRequest,
    val id: String? = null,
)

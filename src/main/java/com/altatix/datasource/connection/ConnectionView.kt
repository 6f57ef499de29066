package com.altatix.datasource.connection

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls
import com.altatix.datasource.tunnel.Via
import com.altatix.secrets.SecretRef

/** A profile together with its live state; the password itself is never present. */
data class ConnectionView(
    val id: String,
    val name: String,
    val engine: DatabaseEngine,
    val host: String,
    val port: Int?,
    val database: String,
    val user: String,
    val tls: Tls,
    val writes: Boolean,
    val passwordKept: Boolean,
    val updatedAt: Long,
    val remembered: Boolean = false,
    /** Whether this saved connection is live, waiting on its password, or down. */
    val state: ConnectionState = ConnectionState.IDLE,
    val problem: String? = null,
    val passwordFrom: SecretRef? = null,
    val options: Map<String, String> = emptyMap(),
    /** The tunnel this target dials through, if it has one. */
    val via: Via? = null,
    val handle: String = "",
) {
    companion object {
        /**
         * The arguments are positional and must follow the constructor's parameter order.
         * Neighbouring fields share types, so reordering them would compile yet swap values. Only
         * passwordKept, remembered, state and problem come from the caller. handle is never
         * passed, so it stays empty.
         */
        fun fromProfile(
            p: ConnectionProfile,
            passwordKept: Boolean,
            remembered: Boolean,
            state: ConnectionState,
            problem: String?,
        ) = ConnectionView(
            p.id,
            p.name,
            p.engine,
            p.host,
            p.port,
            p.database,
            p.user,
            p.tls,
            p.writes,
            passwordKept,
            p.updatedAt,
            remembered,
            state,
            problem,
            p.passwordFrom,
            p.options,
            p.via,
        )
    }
}

/*
 * Pairs a connection profile with an optional password and an optional file path, which defaults
 * to null.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.connection.ConnectionProfile
import java.nio.file.Path

data class ConnectionTarget(
    val profile: ConnectionProfile,
    val password: String?,
    val file: Path? = null,
) {
    /**
     * Replaces the generated text with just the engine id and profile name, so the password and
     * file never appear in it.
     */
    override fun toString() = "ConnectionTarget(${profile.engine.id} ${profile.name})"
}

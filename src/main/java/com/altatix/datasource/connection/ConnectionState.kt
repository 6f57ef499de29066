package com.altatix.datasource.connection

import com.fasterxml.jackson.annotation.JsonValue

/**
 * A connection's live state. It serializes as [id] (the [JsonValue]), not as the enum name.
 */
enum class ConnectionState(@get:JsonValue val id: String) {
    /**
     * IDLE is the state a ConnectionView reports when none is given.
     */
    IDLE("idle"),
    CONNECTED("connected"),
    NEEDS_PASSWORD("needs-password"),
    FAILED("failed"),
}

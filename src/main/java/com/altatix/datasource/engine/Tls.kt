/*
 * Lists three encryption modes, each serialized by Jackson as its lowercase id.
 */
package com.altatix.datasource.engine

import com.fasterxml.jackson.annotation.JsonValue

/** How a connection is encrypted. */
enum class Tls(@get:JsonValue val id: String) {
    DISABLE("disable"),
    REQUIRE("require"),
    VERIFY("verify"),
    ;

    companion object {
        /**
         * Uses an exact, case-sensitive match, and any unknown id returns null.
         */
        fun fromId(id: String): Tls? = entries.firstOrNull { it.id == id }
    }
}

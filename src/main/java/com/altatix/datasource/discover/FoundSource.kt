package com.altatix.datasource.discover

import com.altatix.datasource.engine.DatabaseEngine

/** One discovered database source. */
data class FoundSource(
    val id: String,
    val engine: DatabaseEngine,
    val name: String,
    val host: String,
    val port: Int?,
    val database: String,
    val user: String,
    /** Whether a password was found, never what it is. */
    val passwordFound: Boolean,
    /** Where it was read from. */
    val file: String,
    val line: Int?,
    val why: String,
    /** The label of a saved connection that already holds it, if any. */
    val saved: String? = null,
    /** Whether the server is running, when known. */
    val running: Boolean? = null,
)

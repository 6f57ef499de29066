package com.altatix.datasource.query

/** The outcome of a write statement. */
data class WriteOutcome(
    val id: String,
    val committed: Boolean,
    val message: String,
)

package com.altatix.datasource.query

/** The result of checking a statement. */
data class SqlCheck(
    val sql: String,
    val kind: StatementKind,
    val verb: String,
    val parsed: Boolean,
    val warning: String? = null,
)

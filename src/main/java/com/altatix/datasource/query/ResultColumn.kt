package com.altatix.datasource.query

/** A column in a result set. */
data class ResultColumn(
    val name: String,
    val type: String, // the type name
    val kind: ValueKind,
    val table: String? = null,
)

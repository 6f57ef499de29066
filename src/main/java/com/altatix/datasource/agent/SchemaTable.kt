package com.altatix.datasource.agent

import com.altatix.datasource.browse.ColumnInfo

/** One table in the schema, with the columns we score against. */
data class SchemaTable(
    val schema: String,
    val name: String,
    val kind: String,
    val columns: List<ColumnInfo>
) {
    /** "schema.table". Also a stable sort key. */
    val qualified: String
        get() = "$schema.$name"
}

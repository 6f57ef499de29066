package com.altatix.datasource.supersql

/**
 * A source reference being loaded, with the connection, schema and table it resolved to.
 */
data class CrossLoad(
    val ref: SourceRef,
    val connection: String,
    val schema: String,
    val table: String,
) {
    /** What is shown for this load, e.g. `@remote.orders`. */
    val label: String get() = "@${ref.handle}${ref.table?.let { ".$it" } ?: "(…)"}"
}

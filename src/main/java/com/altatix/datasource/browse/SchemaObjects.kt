/*
 * Names one schema, flags whether it is current, and lists its tables as TableRef entries.
 */
package com.altatix.datasource.browse

data class SchemaObjects(
    val name: String,
    val current: Boolean,
    val tables: List<TableRef>
)

/*
 * Holds one column's name, type, nullability and optional key, default and reference values.
 */
package com.altatix.datasource.browse

data class ColumnInfo(
    val name: String,
    val type: String,
    val nullable: Boolean,
    val key: Int? = null,
    val default: String? = null,
    val references: String? = null
)

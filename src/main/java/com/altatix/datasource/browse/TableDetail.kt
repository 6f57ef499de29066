/*
 * Gathers one table's schema, name, columns and preview; indexes and both reference directions
 * default to empty lists, and rows defaults to null.
 */
package com.altatix.datasource.browse

data class TableDetail(
    val schema: String,
    val name: String,
    val columns: List<ColumnInfo>,
    val preview: String,
    val indexes: List<IndexInfo> = emptyList(),
    val references: List<Reference> = emptyList(),
    val referencedBy: List<Reference> = emptyList(),
    val rows: Long? = null
)

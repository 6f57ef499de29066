/*
 * Pairs a QueryPage with its connection, across flag, source names and Brought entries, which
 * default to empty.
 */
package com.altatix.datasource.supersql

import com.altatix.datasource.query.QueryPage

data class SuperSqlPage(
    val page: QueryPage,
    val connection: String?,
    val across: Boolean,
    val sources: List<String>,
    val brought: List<Brought> = emptyList(),
)

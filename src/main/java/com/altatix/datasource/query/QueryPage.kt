/*
 * Holds one page of a statement's results: columns, nullable row values, large cells, rows read
 * and timings; limit, updated, pending and warning may be omitted.
 */
package com.altatix.datasource.query

data class QueryPage(
    val id: String,
    val connection: String,
    val kind: StatementKind,
    val verb: String,
    val columns: List<ResultColumn>,
    val rows: List<List<String?>>,
    val large: List<LargeCell>,
    val more: Boolean,
    val rowsRead: Long,
    val limit: String? = null,
    val updated: Long? = null,
    val pending: Boolean = false,
    val warning: String? = null,
    val timings: QueryTimings
)

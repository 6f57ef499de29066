package com.altatix.datasource.supersql

/**
 * One "rows brought in" note: what was loaded, how many rows, whether the count was capped, and
 * how long it took.
 */
data class Brought(
    val label: String,
    val rows: Long,
    val capped: Boolean,
    val millis: Long,
)

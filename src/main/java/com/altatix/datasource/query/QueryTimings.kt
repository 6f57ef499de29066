package com.altatix.datasource.query

/** Timing breakdown for a datasource query. All durations in milliseconds. */
data class QueryTimings(
    /** Time to connect. */
    val connectMillis: Long,
    /** Time to execute the statement. */
    val executeMillis: Long,
    /** Time to fetch rows. */
    val fetchMillis: Long,
)

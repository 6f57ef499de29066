package com.altatix.datasource.agent

/** An index candidate on [table] over [columns], with its [reason], [source], [query] and [ddl]. */
data class IndexCandidate(
    val schema: String,
    val table: String,
    val columns: List<String>,
    val reason: String,
    val source: String,
    val query: String,
    val ddl: String,
)

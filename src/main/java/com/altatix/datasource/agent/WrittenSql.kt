package com.altatix.datasource.agent

import com.altatix.datasource.query.StatementKind

/** The agent's written answer: SQL plus the details it shows the user. */
data class WrittenSql(
    /** The final SQL. */
    val sql: String,
    /** Plain-English walkthrough of what the query does. */
    val explanation: String,
    /** Classification of the final statement. */
    val kind: StatementKind?,
    /** Tables the query touches. */
    val tables: List<String>,
    /** What the agent inspected while writing it. */
    val notes: List<String> = emptyList(),
    /** True only if the final SQL was checked. */
    val verified: Boolean = false,
    /** Set when the SQL could not be confirmed; null otherwise. */
    val warning: String? = null,
    /** Set when the SQL was rejected; null when it was not. */
    val refused: String? = null,
)

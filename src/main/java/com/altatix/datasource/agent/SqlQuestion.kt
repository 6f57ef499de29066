package com.altatix.datasource.agent

/**
 * A question for the SQL agent. A follow-up is the question plus the prior
 * [SqlTurn]s in [history].
 */
data class SqlQuestion(
    val question: String = "",
    /** A previously written SQL statement that comes with the question; null when there is none. */
    val sql: String? = null,
    /** An error reported for [sql]; null when there is none. */
    val error: String? = null,
    val history: List<SqlTurn> = emptyList(),
    /** Flag set by the caller; false by default. */
    val peek: Boolean = false,
)

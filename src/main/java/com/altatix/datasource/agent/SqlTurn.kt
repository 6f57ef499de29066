package com.altatix.datasource.agent

/**
 * One prior question/sql pair, kept as history for a follow-up question.
 */
data class SqlTurn(
    val question: String = "",
    val sql: String = "",
)

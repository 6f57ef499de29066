package com.altatix.datasource.query

/**
 * A datasource-query request.
 * @property connection connection name
 * @property sql SQL statement
 * @property params parameter values, as text
 * @property id query id
 * @property pageSize max rows per page
 * @property timeoutSeconds timeout in seconds
 * @property confirmWrite whether a write is confirmed
 */
data class QueryRequest(
    val connection: String = "",
    val sql: String = "",
    val params: List<String> = emptyList(),
    val id: String? = null,
    val pageSize: Int = 200,
    val timeoutSeconds: Int = 30,
    val confirmWrite: Boolean = false,
)

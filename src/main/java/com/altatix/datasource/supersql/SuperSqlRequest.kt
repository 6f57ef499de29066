package com.altatix.datasource.supersql

/** Parameters for a query run. */
data class SuperSqlRequest(
    val sql: String = "",
    val source: String? = null,
    val params: List<String> = emptyList(),
    val id: String? = null,
    val pageSize: Int = 200,
    val timeoutSeconds: Int = 30,
    val confirmWrite: Boolean = false,
)

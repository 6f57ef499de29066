/*
 * Pairs columns of the from table with columns of the to table; the name may be null.
 */
package com.altatix.datasource.browse

data class Reference(
    val name: String?,
    val from: String,
    val columns: List<String>,
    val to: String,
    val toColumns: List<String>
)

/*
 * Describes an index by name, its column names in list order, uniqueness, and a primary flag that
 * defaults to false.
 */
package com.altatix.datasource.browse

data class IndexInfo(
    val name: String,
    val columns: List<String>,
    val unique: Boolean,
    val primary: Boolean = false
)

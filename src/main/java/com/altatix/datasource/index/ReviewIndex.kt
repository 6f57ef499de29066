package com.altatix.datasource.index

/**
 * A reviewer-suggested index: its [name], the DDL [definition] to plan against, and its key
 * columns [keys].
 */
data class ReviewIndex(
    val name: String,
    val definition: String,
    val keys: List<String>,
)

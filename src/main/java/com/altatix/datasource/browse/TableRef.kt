/*
 * Names one listed entry with its kind text and preview string.
 */
package com.altatix.datasource.browse

data class TableRef(
    val name: String,
    val kind: String,
    val preview: String
)

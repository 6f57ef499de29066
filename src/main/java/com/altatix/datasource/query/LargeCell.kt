package com.altatix.datasource.query

/**
 * A cell whose value was cut for display, located by [row] and [column].
 *
 * @property length full value length
 */
data class LargeCell(val row: Int, val column: Int, val length: Long)

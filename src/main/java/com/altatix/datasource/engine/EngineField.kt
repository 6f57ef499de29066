/*
 * Describes one engine field with its id and label; it defaults to optional, with no placeholder
 * and no choices.
 */
package com.altatix.datasource.engine

data class EngineField(
    val id: String,
    val label: String,
    val required: Boolean = false,
    val placeholder: String = "",
    val option: Boolean = false,
    val choices: List<String> = emptyList(),
)

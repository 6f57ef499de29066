package core

import app.datasource.ToolArgumentException
import tools.jackson.databind.JsonNode

/**
 * Reads a tool call's arguments. A missing required argument, or one of the wrong type, is refused
 * with a [ToolArgumentException], which goes back to the model as that call's result.
 */
object ToolArgs {
    /** A required text argument; missing, null or blank is refused. */
    fun string(node: JsonNode, name: String): String =
        optionalString(node, name) ?: throw ToolArgumentException("$name is required.")

    /** A text argument, or null when it is missing, null or blank. */
    fun optionalString(node: JsonNode, name: String): String? {
        val value = node.get(name)
        if (value == null || value.isNull) return null
        if (!value.isString) throw ToolArgumentException("$name must be text.")
        return value.stringValue().ifBlank { null }
    }

    /** A whole-number argument, or null when it is missing or null. */
    fun optionalInt(node: JsonNode, name: String): Int? {
        val value = node.get(name)
        if (value == null || value.isNull) return null
        if (!value.isIntegralNumber || !value.canConvertToInt()) throw ToolArgumentException("$name must be a whole number.")
        return value.intValue()
    }

    /** A list of text items; empty when it is missing or null. */
    fun stringList(node: JsonNode, name: String): List<String> {
        val value = node.get(name)
        if (value == null || value.isNull) return emptyList()
        if (!value.isArray || !value.values().all { it.isString }) throw ToolArgumentException("$name must be a list of text.")
        return value.values().map { it.stringValue() }
    }
}

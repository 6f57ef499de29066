package com.altatix.datasource.supersql

/**
 * An `@handle.table` reference found in the editor text.
 */
data class SourceRef(
    val handle: String,
    val start: Int,
    val end: Int,
    /** The dotted parts after the handle; the last one is the table. Empty for bare references. */
    val parts: List<String> = emptyList(),
    /** For a bare `@handle(…)`: the parenthesized statement handed to the source as a query. */
    val query: String? = null,
) {
    /**
     * Parts are kept as written, quotes included, e.g. [public, "Orders"] gives public."Orders";
     * null for a query reference.
     */
    val table: String? get() = if (query == null) parts.joinToString(".") else null

    /**
     * The referenced table's name without qualification or quoting.
     */
    val tableName: String? get() = parts.lastOrNull()?.let(::unquoted)

    /**
     * Strips one matching quote pair and undoubles its escaped quote, e.g. "a""b" becomes a"b;
     * mismatched or single-character parts stay unchanged.
     */
    private fun unquoted(part: String): String =
        if (part.length >= 2 && part.first() == '"' && part.last() == '"') {
            part.substring(1, part.length - 1).replace("\"\"", "\"")
        } else if (part.length >= 2 && part.first() == '`' && part.last() == '`') {
            part.substring(1, part.length - 1).replace("``", "`")
        } else if (part.length >= 2 && part.first() == '[' && part.last() == ']') {
            part.substring(1, part.length - 1).replace("]]", "]")
        } else {
            part
        }
}

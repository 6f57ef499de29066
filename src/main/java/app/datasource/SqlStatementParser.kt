/*
 * Splits SQL text on semicolons and pulls out uppercase word tokens. Both rely on scan, which
 * walks the text once and marks each character as real SQL or as part of a comment, string
 * literal, quoted identifier or dollar-quoted body. splitStatements keeps only pieces that contain
 * an identifier. extractIdentifiers reruns scan on a fresh parser over any input, with the same
 * escape setting.
 */
package app.datasource

class SqlStatementParser(
    private val sql: String,
    private val backslashEscapes: Boolean = false,
) {
    /**
     * Only semicolons outside comments and quotes split, so "SELECT 'a;b'; SELECT 2" yields
     * "SELECT 'a;b'" and "SELECT 2".
     */
    fun splitStatements(): List<String> {
        val statements = buildList {
            var start = 0
            scan { index, char, isSql ->
                if (isSql && char == ';') {
                    add(sql.substring(start, index))
                    start = index + 1
                }
            }
            // The text after the last semicolon is always added, even when it is empty.
            add(sql.substring(start))
        }

        // Blank or comment-only pieces have no identifiers and are dropped, such as the empty tail
        // after a trailing semicolon.
        return statements
            .map { it.trim() }
            .filter { extractIdentifiers(it).isNotEmpty() }
    }

    /**
     * Tokens that start with a digit, such as 42, are removed by the final filter.
     */
    fun extractIdentifiers(input: String = sql): List<String> {
        return buildList {
            var current = StringBuilder()
            // A new parser is needed because scan reads the instance's sql, not input.
            SqlStatementParser(input, backslashEscapes).scan { _, char, isSql ->
                if (isSql && (char.isLetterOrDigit() || char == '_')) {
                    current.append(char)
                } else if (current.isNotEmpty()) {
                    add(current.toString().uppercase())
                    current = StringBuilder()
                }
            }

            if (current.isNotEmpty()) {
                add(current.toString().uppercase())
            }
        }.filter { identifier ->
            identifier.first().isLetter() || identifier.first() == '_'
        }
    }

    // Reports every character; isSql is false inside comments, string literals, quoted identifiers and dollar-quoted bodies.
    internal fun scan(onChar: (index: Int, char: Char, isSql: Boolean) -> Unit) {
        var index = 0

        while (index < sql.length) {
            val current = sql[index]
            val next = sql.getOrNull(index + 1)

            when {
                current == '-' && next == '-' -> {
                    val end = findAfter(index, "\n")
                    emitRange(index, end, onChar)
                    index = end
                }

                current == '/' && next == '*' -> {
                    val end = findBlockCommentEnd(index)
                    emitRange(index, end, onChar)
                    index = end
                }

                current == '\'' -> {
                    // Backslash escapes apply only with backslashEscapes or an E prefix that is not
                    // the tail of a longer word, so E'a\'b' escapes but tE'x' does not.
                    val canEscape = backslashEscapes || (
                        index > 0 &&
                            sql[index - 1] in "eE" &&
                            !isIdentifierChar(sql.getOrNull(index - 2))
                        )
                    val end = findQuoteEnd(index, '\'', canEscape)
                    emitRange(index, end, onChar)
                    index = end
                }

                isQuotedIdentifierStart(current) -> {
                    val end = findQuoteEnd(index, current, escapeChar = false)
                    emitRange(index, end, onChar)
                    index = end
                }

                // The preceding-character check keeps a $ inside a name such as a$b from opening a
                // dollar quote.
                current == '$' && !isIdentifierChar(sql.getOrNull(index - 1)) -> {
                    val match = DOLLAR_QUOTE_PATTERN.matchAt(sql, index)
                    // A $ without a valid tag after it, such as $1, is treated as ordinary SQL.
                    if (match == null) {
                        onChar(index, current, true)
                        index += 1
                    } else {
                        val marker = match.value
                        // The body ends at the next identical marker, as in $fn$ ... $fn$; an
                        // unclosed body runs to the end of the text.
                        val closeIndex = sql.indexOf(marker, startIndex = index + marker.length)
                        val end = if (closeIndex >= 0) closeIndex + marker.length else sql.length
                        emitRange(index, end, onChar)
                        index = end
                    }
                }

                else -> {
                    onChar(index, current, true)
                    index += 1
                }
            }
        }
    }

    // Reports a skipped range as non-SQL, then a blank separator so tokens around it stay apart.
    private fun emitRange(start: Int, end: Int, onChar: (Int, Char, Boolean) -> Unit) {
        for (index in start until minOf(end, sql.length)) {
            onChar(index, sql[index], false)
        }
        // The separator reuses the range's last index, so no reported index lies past the text.
        onChar(minOf(end, sql.length) - 1, ' ', true)
    }

    private fun findAfter(start: Int, pattern: String): Int {
        val index = sql.indexOf(pattern, startIndex = start)
        return if (index >= 0) index + pattern.length else sql.length
    }

    private fun findBlockCommentEnd(start: Int): Int {
        var depth = 0
        var index = start

        while (index < sql.length) {
            when {
                sql.startsWith("/*", index) -> {
                    depth += 1
                    index += 2
                }

                sql.startsWith("*/", index) -> {
                    depth -= 1
                    index += 2
                    if (depth == 0) return index
                }

                else -> index += 1
            }
        }

        return sql.length
    }

    private fun findQuoteEnd(start: Int, quote: Char, escapeChar: Boolean): Int {
        var index = start + 1

        while (index < sql.length) {
            val current = sql[index]
            // The backslash and the character after it are skipped together; if this passes the
            // end, the literal counts as unclosed.
            if (escapeChar && current == '\\') {
                index += 2
                continue
            }

            if (current == quote) {
                // A doubled quote, as in 'it''s', is an escaped quote and keeps the literal open.
                if (sql.getOrNull(index + 1) == quote) {
                    index += 2
                } else {
                    return index + 1
                }
            } else {
                index += 1
            }
        }

        return sql.length
    }

    private fun isIdentifierChar(character: Char?): Boolean {
        return character != null && (character.isLetterOrDigit() || character == '_')
    }

    private fun isQuotedIdentifierStart(character: Char): Boolean = character == '"' || character == '`'

    companion object {
        /**
         * Matches $$ or $tag$ where the tag starts with a letter or underscore; matchAt anchors
         * the match at the $ being examined.
         */
        private val DOLLAR_QUOTE_PATTERN = Regex("""\$([A-Za-z_][A-Za-z0-9_]*)?\$""")
    }
}

/*
 * Finds source references written as @handle followed by a dot path or a parenthesised query. It
 * uses SqlStatementParser to mark which characters are code, so an @ inside a string, a quoted
 * name or a comment is ignored. findRefs returns SourceRef ranges into the original text, and
 * replaceRefs splices replacement text into those ranges. A handle is matched exactly first, then
 * in lower case; one that matches neither raises a 404 EngineException.
 */
package app.datasource

import com.altatix.datasource.supersql.SourceRef

/**
 * Finds the `@handle.table`, `@handle.schema.table` and `@handle(query)` references in a statement,
 * outside strings, quoted identifiers and comments, and rewrites them.
 */
object QueryRefScanner {
    /** The references to any of [handles] in [sql], in order; an unknown handle is refused. */
    fun findRefs(sql: String, handles: Set<String>): List<SourceRef> {
        // Which characters are SQL code, as SqlStatementParser reads them. Its blank separators
        // after a skipped range are not the text's own characters, so they stay out.
        val code = BooleanArray(sql.length)
        SqlStatementParser(sql).scan { index, char, isSql -> if (isSql && sql[index] == char) code[index] = true }
        val refs = ArrayList<SourceRef>()
        var index = 0
        while (index < sql.length) {
            // index has already moved past this character, so every continue below resumes at the
            // next one.
            val start = index++
            // An @ inside a word or after another @ (MySQL's @@version) is not a reference.
            if (sql[start] != '@' || !code[start] || isWordChar(sql.getOrNull(start - 1)) || sql.getOrNull(start - 1) == '@') continue
            var end = wordEnd(sql, index)
            // A handle needs at least one word character and cannot start with a digit, so a lone
            // @ or @1 is skipped.
            if (end == index || sql[index].isDigit()) continue
            val name = sql.substring(index, end)
            // Only @name. and @name( are references; a bare @name is left to the engine (a variable).
            val next = sql.getOrNull(end)
            if (next != '.' && next != '(') continue
            // For example, with handles {sales}, @Sales.orders resolves to sales, while @other.x
            // throws with the list @sales.
            val handle = name.takeIf { it in handles } ?: name.lowercase().takeIf { it in handles }
                ?: throw EngineException(
                    404,
                    "DATABASE_NOT_FOUND",
                    "There is no source @$name. Sources: ${handles.sorted().joinToString { "@$it" }}.",
                )
            if (next == '(') {
                // The query is the text between the parentheses, trimmed; the ref's range runs
                // from the @ through the closing parenthesis.
                val close = closingParen(sql, code, end, name)
                refs += SourceRef(handle, start, close + 1, query = sql.substring(end + 1, close).trim())
                index = close + 1
            } else {
                val parts = ArrayList<String>()
                while (sql.getOrNull(end) == '.') {
                    val partEnd = partEnd(sql, end + 1)
                    // An empty part, as in @h. followed by a space, ends the path; when there are
                    // no parts at all, nothing is recorded.
                    if (partEnd == end + 1) break
                    parts += sql.substring(end + 1, partEnd)
                    end = partEnd
                }
                if (parts.isNotEmpty()) refs += SourceRef(handle, start, end, parts)
                index = end
            }
        }
        return refs
    }

    /** [sql] with each of [refs]' ranges replaced by what [replacement] gives for it. */
    fun replaceRefs(sql: String, refs: List<SourceRef>, replacement: (SourceRef) -> String): String =
        buildString {
            var last = 0
            // Sorting by start lets the copy move forward once, with each gap between refs copied
            // unchanged.
            for (ref in refs.sortedBy { it.start }) {
                append(sql, last, ref.start)
                append(replacement(ref))
                last = ref.end
            }
            append(sql, last, sql.length)
        }

    private fun isWordChar(char: Char?): Boolean = char != null && (char.isLetterOrDigit() || char == '_' || char == '$')

    private fun wordEnd(sql: String, from: Int): Int {
        var index = from
        while (index < sql.length && isWordChar(sql[index])) index++
        return index
    }

    /** The end of one name part at [from]: a word, or a "…", `…` or […] quoted name with its doubled quotes. */
    private fun partEnd(sql: String, from: Int): Int {
        val close = when (sql.getOrNull(from)) {
            '"' -> '"'
            '`' -> '`'
            '[' -> ']'
            else -> return wordEnd(sql, from)
        }
        var index = from + 1
        while (index < sql.length) {
            if (sql[index] != close) {
                index++
            } else if (sql.getOrNull(index + 1) == close) {
                index += 2
            } else {
                return index + 1
            }
        }
        // A quoted name with no closing quote runs to the end of the text.
        return sql.length
    }

    /** The index of the ) that closes the ( at [open], counting only parentheses in code. */
    private fun closingParen(sql: String, code: BooleanArray, open: Int, name: String): Int {
        var depth = 0
        for (index in open until sql.length) {
            if (!code[index]) continue
            if (sql[index] == '(') depth++
            if (sql[index] == ')' && --depth == 0) return index
        }
        throw EngineException(400, "DATABASE_REQUEST", "@$name( has no closing ).")
    }
}

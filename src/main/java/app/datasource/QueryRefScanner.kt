package app.datasource

import com.altatix.datasource.supersql.SourceRef

/**
 * Finds the `@handle.table`, `@handle.schema.table` and `@handle(query)` references in a statement,
 * outside strings, quoted identifiers and comments, and rewrites them.
 */
object QueryRefScanner {
    /** The references to any of [handles] in [sql], in order; an unknown handle is refused. */
    fun findRefs(sql: String, handles: Set<String>): List<SourceRef> = TODO()

    /** [sql] with each of [refs]' ranges replaced by what [replacement] gives for it. */
    fun replaceRefs(sql: String, refs: List<SourceRef>, replacement: (SourceRef) -> String): String = TODO()
}

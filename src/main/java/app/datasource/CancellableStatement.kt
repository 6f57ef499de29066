/*
 * Remembers a cancel request, so a statement attached after cancel() is cancelled on attach;
 * errors from cancelling are swallowed.
 */
package app.datasource

import java.sql.Statement

class CancellableStatement(val label: String) {
    @Volatile
    private var statement: Statement? = null

    @Volatile
    var isCancelled: Boolean = false
        private set

    fun setStatement(nextStatement: Statement?) {
        statement = nextStatement
        // Covers a cancel that arrives before any statement exists.
        if (isCancelled && nextStatement != null) {
            runCatching { nextStatement.cancel() }
        }
    }

    fun cancel() {
        isCancelled = true
        statement?.let { current ->
            runCatching { current.cancel() }
        }
    }
}

package app.datasource

import com.altatix.datasource.query.ResultColumn
import com.altatix.datasource.query.StatementKind
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Holds one query's open connection, statement and result set; finish releases them all.
 */
class QueryExecution(
    val queryId: String,
    val connectionId: String,
    private val connection: Connection,
    val statement: PreparedStatement,
    val resultSet: ResultSet?,
    val columns: List<ResultColumn>,
    val kind: StatementKind,
    val verb: String,
    val pageSize: Int,
) {
    /**
     * Every kind other than READ counts as a write.
     */
    val isWrite: Boolean get() = kind != StatementKind.READ
    val mutex = Mutex()
    /** Whether the cursor already sits on the next page's first row. */
    @Volatile var onRow: Boolean = false
    @Volatile var rowsRead: Long = 0L
    @Volatile var updated: Long? = null
    /**
     * Monotonic reading taken at construction; compare it only with other nanoTime values.
     */
    @Volatile var startNanos: Long = System.nanoTime()
    @Volatile var job: Job? = null

    // Closes everything quietly; only a failing commit is rethrown, after the connection is closed.
    fun finish(commit: Boolean = false) {
        // The job is cancelled before the result set and statement it may be reading are closed.
        job?.cancel()
        runCatching { resultSet?.close() }
        runCatching { statement.close() }
        try {
            if (commit) connection.commit() else runCatching { connection.rollback() }
        } finally {
            runCatching { connection.close() }
        }
    }
}

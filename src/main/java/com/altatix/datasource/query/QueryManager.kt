package com.altatix.datasource.query

import app.datasource.CancellableStatement
import app.datasource.ConnectionManager
import app.datasource.EngineException
import app.datasource.ErrorMapper
import app.datasource.ProgressTracker
import app.datasource.QueryExecution
import app.datasource.ResolvedConnectionSource
import app.datasource.SqlConnectionSource
import app.datasource.SqlStatementGuard
import com.altatix.datasource.connection.Resolved
import com.altatix.notification.Work
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.sql.SQLTimeoutException
import java.sql.Statement
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 * Runs statements, reads result pages, and decides which statements may change
 * data and which may not.
 *
 * The job is to turn a connection plus some SQL text into raw database work.
 * It opens no connections itself: it asks the source to open one, and sets up
 * the statement the source's way. Writes arrive in a transaction that is only
 * committed by a later call — never by this class on its own.
 *
 * Every run is named by an id. Paging, committing a write and cancelling
 * all use that id, so any of them can find the run and stop it from outside.
 */
class QueryManager(
    private val connections: ConnectionManager,
    private val notifier: ProgressTracker = ProgressTracker.noop(),
    /** Idle close timers. */
    private val idleTimeout: Duration = 5.minutes,
    /** Reads kept open at once; all paging keeps a connection and a statement. */
    private val maxOpen: Int = 16,
) : AutoCloseable {
    /**
     * SupervisorJob so that one idle timer or background finish that fails does not cancel the
     * others sharing this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val openQueries = ConcurrentHashMap<String, QueryExecution>()
    private val activeRuns = ConcurrentHashMap<String, CancellableStatement>()
    private val semaphores = ConcurrentHashMap<String, Semaphore>()
    private val cellReader = CellReader(200_000)

    init {
        // Lets the connection manager end the runs on a connection.
        connections.addListener { closeRunsOn(it) }
    }

    private data class Page(
        val rows: List<List<String?>>,
        val large: List<LargeCell>,
        val more: Boolean,
        val limit: String?,
        val onRow: Boolean,
    )

    /** Run a statement against a stored connection. */
    suspend fun runQuery(request: QueryRequest): QueryPage {
        val runId = resolveRunId(request)
        val resolved = connections.resolveConnection(request.connection)
        val check = SqlStatementGuard.checkSql(request.sql, resolved.sql.backslashEscapes())
        if (check.kind != StatementKind.READ) {
            checkWriteAllowed(resolved, check, request.confirmWrite)
        }
        val source = ResolvedConnectionSource(resolved, connections)
        return runGuarded(runId, request, source, check)
    }

    /**
     * Run a read across already-resolved sources (the caller connected and
     * consented; this only enforces "it reads"). Ref names must be aliased.
     */
    suspend fun runQueryOn(
        request: QueryRequest,
        source: SqlConnectionSource,
    ): QueryPage {
        val runId = resolveRunId(request)
        val check = SqlStatementGuard.checkSql(request.sql, source.backslashEscapes())
        if (check.kind != StatementKind.READ) {
            throw EngineException(
                403,
                "DATABASE_READ_ONLY",
                "A query across sources only reads, and ${check.verb} changes " +
                    "${if (check.kind == StatementKind.SCHEMA) "a schema" else "data"}. Run it on its own connection.",
            )
        }
        return runGuarded(runId, request, source, check)
    }

    /** Takes the request's id, or a fresh one, and checks that it is well formed and free. */
    private fun resolveRunId(request: QueryRequest): String {
        val supplied = request.id?.trim()?.takeIf { it.isNotEmpty() }
        val runId = supplied ?: UUID.randomUUID().toString()
        if (!idPattern.matches(runId)) {
            throw EngineException(
                400,
                "DATABASE_REQUEST",
                "A run's id is letters, digits and dashes, 8 to 64 of them.",
            )
        }
        if (
            openQueries.containsKey(runId) ||
            activeRuns.containsKey(runId)
        ) {
            throw EngineException(
                409,
                "DATABASE_REQUEST",
                "A run with that id is already open.",
            )
        }
        return runId
    }

    /** Runs under a per-source slot, registered by id so it can be cancelled, and reported as work. */
    private suspend fun runGuarded(
        runId: String,
        request: QueryRequest,
        source: SqlConnectionSource,
        check: SqlCheck,
    ): QueryPage {
        val pageSize = request.pageSize.coerceIn(1, 1000)
        val timeoutSeconds = request.timeoutSeconds.coerceIn(1, 600)

        // Labelled with the source id so that closeRunsOn can find and cancel this run by
        // connection.
        val cancellable = CancellableStatement(source.id)
        // This is the atomic claim on the id. The check in resolveRunId only rejects early, and
        // two requests with the same id can both pass it.
        if (activeRuns.putIfAbsent(runId, cancellable) != null) {
            throw EngineException(
                409,
                "DATABASE_REQUEST",
                "A run with that id is already open.",
            )
        }

        // Registered before waiting for a slot, so a closeQuery that arrives while the run is
        // queued still marks it cancelled.
        try {
            // At most 4 statements run at once per source id. Others suspend here until a slot
            // frees.
            val semaphore = semaphores.computeIfAbsent(source.id) { Semaphore(4) }
            semaphore.acquire()
            try {
                val progress = notifier.begin(Work("database-query", "${check.verb} on ${source.name}"))
                try {
                    val page = runStatement(runId, cancellable, source, check, request.params, pageSize, timeoutSeconds)
                    progress.complete("")
                    return page
                } catch (e: CancellationException) {
                    progress.cancel()
                    throw e
                } catch (e: InterruptedException) {
                    progress.cancel()
                    throw e
                } catch (e: Throwable) {
                    progress.fail(ErrorMapper.map(e))
                    throw e
                }
            } finally {
                semaphore.release()
            }
        } finally {
            // The id stays taken after this point when the run was kept: openQueries holds it
            // before activeRuns lets it go.
            activeRuns.remove(runId)
        }
    }

    private suspend fun runStatement(
        runId: String,
        cancellable: CancellableStatement,
        source: SqlConnectionSource,
        check: SqlCheck,
        params: List<String>,
        pageSize: Int,
        timeoutSeconds: Int,
    ): QueryPage {
        val write = check.kind != StatementKind.READ
        val execStart = System.nanoTime()
        val connection = source.openConnection(write, cancellable)
        val openedAt = System.nanoTime()
        var statement: PreparedStatement? = null
        var heldForPaging = false

        try {
            // A cancel can land while the connection is opening. Checking before preparing means
            // no statement is ever sent for it.
            currentCoroutineContext().ensureActive()
            if (cancellable.isCancelled) throw cancelledError()
            statement =
                connection.prepareStatement(
                    check.sql,
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY,
                )
            // Set before execute so that a cancel from outside can reach the statement while
            // execute is blocked.
            cancellable.setStatement(statement)
            statement.fetchSize = pageSize
            statement.queryTimeout = timeoutSeconds
            bindParams(source, statement, params)

            val hasResultSet = runInScope(statement) { statement.execute() }
            val executedAt = System.nanoTime()
            val resultSet = if (hasResultSet) statement.resultSet else null
            val affected =
                if (resultSet == null) {
                    // Some drivers do not support the long count and throw. The int count is the
                    // fallback, and a negative count (no count) becomes null.
                    runCatching { statement.largeUpdateCount }
                        .getOrElse { statement.updateCount.toLong() }
                        .takeIf { it >= 0 }
                } else {
                    null
                }
            val columns = resultSet?.let { readColumns(it.metaData) } ?: emptyList()
            val page =
                if (resultSet != null) {
                    runInScope(statement) { readPage(resultSet, columns, pageSize, onRow = false) }
                } else {
                    Page(emptyList(), emptyList(), false, null, false)
                }
            val timings =
                QueryTimings(
                    connectMillis = openedAt.millisSince(execStart),
                    executeMillis = executedAt.millisSince(openedAt),
                    fetchMillis = executedAt.millisSinceNow(),
                )
            // Cancelled during the run: never keep it.
            if (cancellable.isCancelled) throw cancelledError()
            // Kept open when it is a write waiting for commit or rollback, or when rows remain to
            // page. Otherwise finally releases it.
            if (write || page.more) {
                val execution =
                    QueryExecution(
                        queryId = runId,
                        connectionId = source.id,
                        connection = connection,
                        statement = statement,
                        resultSet = resultSet,
                        columns = columns,
                        kind = check.kind,
                        verb = check.verb,
                        pageSize = pageSize,
                    ).also {
                        it.onRow = page.onRow
                        it.rowsRead = page.rows.size.toLong()
                        it.updated = affected
                    }
                openQueries[runId] = execution
                heldForPaging = true
                // Scheduled before eviction so that this result has the newest startNanos, which
                // makes it the last read to be evicted.
                scheduleExpiry(execution)
                evictExcess()
            }
            val warning =
                check.warning ?: when {
                    check.parsed || check.kind != StatementKind.READ -> null
                    else -> "Read by its first word: the SQL parser does not know this dialect's form. The read-only transaction still keeps it to reading."
                }
            return QueryPage(
                id = runId,
                connection = source.id,
                kind = check.kind,
                verb = check.verb,
                columns = columns,
                rows = page.rows,
                large = page.large,
                more = page.more,
                rowsRead = page.rows.size.toLong(),
                limit = page.limit,
                updated = affected,
                pending = write,
                warning = warning,
                timings = timings,
            )
        } catch (e: SQLException) {
            // An SQLException after a cancel is just the driver reporting the stop, so it is shown
            // as a cancel.
            throw if (cancellable.isCancelled) cancelledError() else toApiError(e)
        } finally {
            // A held run's connection and statement now belong to its execution, and finish closes
            // them.
            if (!heldForPaging) {
                // Not kept for paging or review: a write never commits on its own.
                // NonCancellable so a cancel that lands here still rolls back and closes.
                withContext(NonCancellable + Dispatchers.IO) {
                    runCatching { statement?.close() }
                    runCatching { connection.rollback() }
                    runCatching { connection.close() }
                }
            }
        }
    }

    /** The next page of an open result. */
    suspend fun fetchNext(runId: String): QueryPage {
        val execution = openQueries[runId] ?: throw closedError()
        return execution.mutex.withLock {
            // Re-checked under the lock because expiry, discard or closeQuery may have removed the
            // entry while this call waited.
            if (openQueries[runId] !== execution) throw closedError()
            try {
                val resultSet =
                    execution.resultSet
                        ?: throw EngineException(409, "DATABASE_REQUEST", "This write returned no rows to page through.")
                // A write the page drained still holds a transaction, so the
                // reading-only check does not apply to it.
                if (!execution.onRow && !execution.isWrite) throw closedError()
                // Refreshing startNanos makes this result the youngest, so eviction picks it last.
                execution.startNanos = System.nanoTime()
                val execStart = System.nanoTime()
                val page =
                    runInScope(execution.statement) {
                        readPage(resultSet, execution.columns, execution.pageSize, execution.onRow)
                    }
                execution.onRow = page.onRow
                execution.rowsRead += page.rows.size
                // A write stays open even after its rows run out, because its transaction still
                // needs a commit or rollback.
                if (page.more || execution.isWrite) {
                    scheduleExpiry(execution)
                } else {
                    discard(execution)
                }
                QueryPage(
                    id = runId,
                    connection = execution.connectionId,
                    kind = execution.kind,
                    verb = execution.verb,
                    columns = execution.columns,
                    rows = page.rows,
                    large = page.large,
                    more = page.more,
                    rowsRead = execution.rowsRead,
                    limit = page.limit,
                    updated = execution.updated,
                    pending = execution.isWrite,
                    timings = QueryTimings(connectMillis = 0, executeMillis = 0, fetchMillis = execStart.millisSinceNow()),
                )
            } catch (e: CancellationException) {
                // A cancelled read cannot be resumed.
                discard(execution)
                throw e
            } catch (e: SQLException) {
                discard(execution)
                throw toApiError(e)
            }
        }
    }

    /** Releases a result, asks it to stop, or asks a waiting run to stop. */
    suspend fun closeQuery(runId: String) {
        // Both steps run: a run still executing is cancelled, and a result already held is closed.
        activeRuns[runId]?.cancel()
        val execution = openQueries.remove(runId) ?: return
        runInterruptible(Dispatchers.IO) { execution.finish() }
    }

    /** Commits a write held for review. */
    suspend fun commitWrite(runId: String): WriteOutcome = finishWrite(runId, commit = true)

    /** Discards the change a write would have made. */
    suspend fun rollbackWrite(runId: String): WriteOutcome = finishWrite(runId, commit = false)

    private suspend fun finishWrite(
        runId: String,
        commit: Boolean,
    ): WriteOutcome {
        val execution =
            openQueries[runId]
                ?: throw EngineException(
                    404,
                    "DATABASE_NOT_FOUND",
                    "That change is no longer waiting: it was committed, rolled back, or rolled back after waiting too long.",
                )
        // Checked before locking, and only the claim below needs the lock.
        if (!execution.isWrite) {
            throw EngineException(409, "DATABASE_REQUEST", "A read has nothing to commit.")
        }
        return execution.mutex.withLock {
            // Claim it: a second commit or rollback after this one must not
            // fire at the same connection.
            if (!openQueries.remove(runId, execution)) {
                throw EngineException(404, "DATABASE_NOT_FOUND", "That change is no longer waiting.")
            }
            try {
                runInterruptible(Dispatchers.IO) { execution.finish(commit) }
            } catch (e: SQLException) {
                throw EngineException(
                    422,
                    "DATABASE_QUERY",
                    "The commit failed, so nothing was kept: ${describeError(e)}",
                )
            }
            // For example, an updated count of 1 gives " (1 row)", 3 gives " (3 rows)", and null gives
            // nothing.
            val words = execution.updated?.let { " ($it row${if (it == 1L) "" else "s"})" }.orEmpty()
            WriteOutcome(
                id = runId,
                committed = commit,
                message =
                    if (commit) {
                        "${execution.verb} committed$words."
                    } else {
                        "${execution.verb} rolled back$words: nothing changed."
                    },
            )
        }
    }

    /** Ends everything running via [connectionId] before the source goes away. */
    fun closeRunsOn(connectionId: String) {
        // Waiting or executing runs are cancelled, and held results are released in the
        // background.
        activeRuns.values.filter { it.label == connectionId }.forEach { it.cancel() }
        openQueries.values.filter { it.connectionId == connectionId }.forEach { discard(it) }
    }

    override fun close() {
        activeRuns.values.forEach { it.cancel() }
        // Held results and writes are finished here and now: discard's background finish would be
        // cancelled with the scope before it ran, leaving their connections open.
        openQueries.values.forEach { if (openQueries.remove(it.queryId, it)) it.finish() }
        scope.cancel()
    }

    private fun checkWriteAllowed(
        resolved: Resolved,
        check: SqlCheck,
        confirmed: Boolean,
    ) {
        val profile = resolved.profile
        // The checks run in order: writes must be allowed on the profile, only one write may wait
        // per profile, then the caller must confirm.
        if (!profile.writes) {
            throw EngineException(
                403,
                "DATABASE_READ_ONLY",
                "${profile.name} is read-only, and ${check.verb} changes " +
                    "${if (check.kind == StatementKind.SCHEMA) "its schema" else "data"}. " +
                    "Turn on \"Allow writes\" in its settings to run it.",
            )
        }
        if (openQueries.values.any { it.connectionId == profile.id && it.isWrite }) {
            throw EngineException(
                409,
                "DATABASE_WRITE_PENDING",
                "A change is already waiting on ${profile.name}: commit it or roll it back first.",
            )
        }
        if (!confirmed) {
            val what = if (check.kind == StatementKind.SCHEMA) "changes the schema of" else "changes data in"
            val warning = check.warning?.let { " $it" }.orEmpty()
            throw EngineException(
                409,
                "DATABASE_WRITE_UNCONFIRMED",
                "${check.verb} $what ${profile.name}.$warning It runs in a transaction " +
                    "you then commit or roll back.",
            )
        }
    }

    private fun bindParams(
        source: SqlConnectionSource,
        statement: PreparedStatement,
        params: List<String>,
    ) {
        // If the driver cannot report parameter metadata, the count check is skipped and binding
        // goes ahead.
        val expected = runCatching { statement.parameterMetaData.parameterCount }.getOrNull()
        if (expected != null && expected != params.size) {
            throw EngineException(
                400,
                "DATABASE_REQUEST",
                "This statement takes $expected value${if (expected == 1) "" else "s"} for its " +
                    "?, and ${params.size} ${if (params.size == 1) "was" else "were"} given.",
            )
        }
        // JDBC parameters are 1-based.
        params.forEachIndexed { index, value ->
            source.bindParameter(statement, index + 1, value)
        }
    }

    /**
     * Runs a blocking call off the caller's thread, in the caller's scope; a
     * cancelled caller cancels the statement.
     */
    private suspend fun <T> runInScope(
        statement: Statement,
        block: () -> T,
    ): T =
        coroutineScope {
            // The blocking call runs on IO. If the caller is cancelled, await throws, and
            // statement.cancel is what lets the blocked child return so that coroutineScope can
            // complete.
            val running = async(Dispatchers.IO) { block() }
            try {
                running.await()
            } catch (e: CancellationException) {
                runCatching { statement.cancel() }
                throw e
            }
        }

    /** Read rows up to the cap or the 4 MB response budget, whichever first. */
    private fun readPage(
        set: ResultSet,
        columns: List<ResultColumn>,
        limit: Int,
        onRow: Boolean,
    ): Page {
        // The capacity is capped so that a 1000-row page size does not allocate up front for rows
        // that may never come.
        val rows = ArrayList<List<String?>>(limit.coerceAtMost(256))
        val large = ArrayList<LargeCell>()
        var bytes = 0L
        // When true, the cursor already sits on a row fetched by the previous page's look-ahead,
        // so next() is not called for it.
        var pending = onRow
        while (rows.size < limit) {
            // For example, with limit 100 and 250 rows: page one reads 100 and looks ahead (more).
            // Page two starts on that row and reads 100. Page three reads 50, then next() returns
            // false.
            if (!pending && !set.next()) {
                return Page(rows, large, false, null, false)
            }
            pending = false
            val cells =
                buildList(columns.size) {
                    columns.forEachIndexed { index, column ->
                        val read = cellReader.readCell(set, index + 1, column.kind)
                        // rows.size is still the index of the row being built, since the row is
                        // added after its cells.
                        read.fullLength?.let { large.add(LargeCell(rows.size, index, it)) }
                        // The budget counts characters of cell text. Null cells count as 0.
                        bytes += read.text?.length ?: 0
                        add(read.text)
                    }
                }
            rows.add(cells)
            // The budget is a ceiling, not a quota: a row that takes it past
            // ends the page rather than padding it, and `more` says so.
            if (bytes >= 4_000_000L && rows.size < limit) {
                val more = set.next()
                return Page(rows, large, more, "bytes".takeIf { more }, onRow = more)
            }
        }
        // This look-ahead decides `more`. If it finds a row, that row is left pending for the next
        // page.
        val more = set.next()
        return Page(rows, large, more, null, onRow = more)
    }

    private fun readColumns(meta: ResultSetMetaData): List<ResultColumn> =
        (1..meta.columnCount).map { index ->
            val type = runCatching { meta.getColumnTypeName(index) }.getOrNull() ?: ""
            ResultColumn(
                name = meta.getColumnLabel(index) ?: meta.getColumnName(index),
                type = type,
                kind = ValueKind.fromJdbcType(meta.getColumnType(index), type),
                table = runCatching { meta.getTableName(index)?.ifBlank { null } }.getOrNull(),
            )
        }

    /** Restarts the idle timer: the result closes once it has sat unused for idleTimeout. */
    private fun scheduleExpiry(execution: QueryExecution) {
        execution.startNanos = System.nanoTime()
        // Only the latest timer may run. Cancelling the old one stops it closing a result that is
        // still in use.
        execution.job?.cancel()
        execution.job =
            scope.launch {
                delay(idleTimeout)
                // remove(key, value) so that a timer cannot close a result that was already
                // claimed or discarded.
                if (openQueries.remove(execution.queryId, execution)) {
                    withContext(Dispatchers.IO) { execution.finish() }
                }
            }
    }

    private fun discard(execution: QueryExecution) {
        // Removing first ensures only one caller finishes the execution. finish runs in the
        // background so callers do not block.
        if (openQueries.remove(execution.queryId, execution)) {
            scope.launch(Dispatchers.IO) { execution.finish() }
        }
    }

    /** Keeps concurrent resources bounded. Never evicts a write waiting for commit. */
    private fun evictExcess() {
        // Only reads are evicted, so writes waiting for commit can keep the count above maxOpen.
        // The oldest startNanos go first.
        val evictable = openQueries.values.filter { !it.isWrite }
        if (openQueries.size <= maxOpen) return
        evictable
            .sortedBy { it.startNanos }
            .take(openQueries.size - maxOpen)
            .forEach { discard(it) }
    }

    private fun toApiError(e: SQLException): EngineException =
        when {
            // A timeout, whether the driver says so by class or by SQLSTATE 57014.
            e is SQLTimeoutException || e.sqlState == "57014" -> {
                EngineException(
                    422,
                    "DATABASE_LIMIT",
                    "The statement ran past its time limit and was stopped. " +
                        "Narrow it (a WHERE, a LIMIT), or raise the limit.",
                )
            }

            e.sqlState == "25006" -> {
                // SQLSTATE 25006: the engine refused a write inside a read-only transaction.
                EngineException(
                    403,
                    "DATABASE_READ_ONLY",
                    "The database refused a write in this read-only transaction: ${describeError(e)}",
                )
            }

            else -> {
                EngineException(422, "DATABASE_QUERY", describeError(e))
            }
        }

    /** An engine message can run to many lines; one is enough for the caller. */
    private fun describeError(t: Throwable): String =
        t.message
            ?.lineSequence()
            ?.firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: t::class.simpleName.orEmpty()

    private fun cancelledError(): EngineException =
        EngineException(
            409,
            "DATABASE_CANCELLED",
            "Cancelled: the database stopped the statement, and nothing changed.",
        )

    private fun closedError(): EngineException =
        EngineException(
            404,
            "DATABASE_NOT_FOUND",
            "That result is closed (read to the end, or idle too long). Run the query again.",
        )

    /**
     * Nanoseconds to milliseconds, truncating. For example, 1_999_999 ns gives 1.
     */
    private fun Long.millisSince(startNanos: Long): Long = (this - startNanos) / 1_000_000

    private fun Long.millisSinceNow(): Long = (System.nanoTime() - this) / 1_000_000

    companion object {
        /**
         * matches needs the whole id to fit. A random UUID has 36 characters and passes.
         */
        private val idPattern = Regex("[A-Za-z0-9-]{8,64}")
    }
}

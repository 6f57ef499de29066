/*
 * Builds an in-memory DuckDB connection filled with copies of rows read from other configured
 * connections. For each CrossLoad in turn, openConnection resolves its source, rejects pull SQL
 * that is not a read, streams the result set into a newly created table, and appends a Brought
 * summary to the shared results list. Only after every load succeeds does it turn off external
 * access and lock the configuration before returning the connection. Any failure or cancellation
 * closes the DuckDB connection instead, and each source statement is registered with the
 * CancellableStatement so a cancel can interrupt a read in progress.
 */
package app.datasource

import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.query.SqlCheck
import com.altatix.datasource.query.StatementKind
import com.altatix.datasource.supersql.Brought
import com.altatix.datasource.supersql.CopiedType
import com.altatix.datasource.supersql.CrossLoad
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.sql.Statement
import java.sql.Types
import java.util.HashMap
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class CrossLoadConnectionSource(
    private val loads: List<CrossLoad>,
    private val connections: ConnectionManager,
    private val drivers: DriverProvider,
    private val queryTimeout: Int,
    private val rowLimit: Long
) : SqlConnectionSource {
    override fun getId() = "supersql-across"

    override fun getName() = loads.map { "@" + it.ref.handle }.distinct().joinToString(", ")

    override fun backslashEscapes() = false

    /**
     * Gets one Brought per successful load, in load order, and is shared by every call to
     * openConnection.
     */
    val results = CopyOnWriteArrayList<Brought>()
    override suspend fun openConnection(write: Boolean, cancellable: CancellableStatement): Connection {
        val connection = withContext(Dispatchers.IO) {
            drivers.connect(DatabaseDriver.DUCKDB, "jdbc:duckdb:", Properties())
        }
        // Set to true only just before return, so the finally block closes the connection after
        // any exception or cancellation, including one from the lockdown statements.
        var ok = false
        try {
            for (load in loads) {
                if (cancellable.isCancelled) throw cancelledError()
                results += loadSource(load, connection, cancellable)
            }
            // Lock the in-memory database down before handing it out.
            withContext(Dispatchers.IO) {
                connection.createStatement().use {
                    // Runs after the copies, and lock_configuration comes second so that later
                    // statements cannot switch external access back on.
                    it.execute("SET enable_external_access = false")
                    it.execute("SET lock_configuration = true")
                }
            }
            ok = true
            return connection
        } finally {
            if (!ok) {
                withContext(NonCancellable + Dispatchers.IO) {
                    runCatching { connection.close() }
                }
            }
        }
    }

    override fun bindParameter(statement: PreparedStatement, index: Int, value: String?) {
        if (value == null) statement.setNull(index, Types.VARCHAR) else statement.setString(index, value)
    }

    private suspend fun loadSource(load: CrossLoad, connection: Connection, cancellable: CancellableStatement): Brought {
        val resolved = connections.resolveConnection(load.connection)
        // Without a query the whole table is pulled, and the table name is used unquoted.
        val pullSql = load.ref.query ?: ("SELECT * FROM " + load.ref.table)

        val check = SqlStatementGuard.checkSql(pullSql, resolved.sql.backslashEscapes())
        // Any kind other than READ fails with 403; the message says "a schema" for SCHEMA and
        // "data" for every other kind.
        if (check.kind == StatementKind.READ) Unit else throw EngineException(
            403,
            "DATABASE_READ_ONLY",
            load.label + " only reads: " + check.verb + " changes " + (if (check.kind == StatementKind.SCHEMA) "a schema" else "data") + ".",
        )

        val started = System.nanoTime()
        val pullDb = ResolvedConnectionSource(resolved, connections)
        val pull = pullDb.openConnection(write = false, cancellation = cancellable)
        try {
            val statement = pull.createStatement()
            cancellable.setStatement(statement)
            // The source sends rows in chunks of 1000.
            statement.fetchSize = 1000
            statement.queryTimeout = queryTimeout
            // Executes check.sql, not pullSql, on the IO dispatcher.
            val (imported, stopped) = runCancellable(statement) { executeCopy(statement, check, connection, load) }
            // A cancel that arrives after the copy finishes still yields the cancelled error
            // rather than a summary.
            if (cancellable.isCancelled) throw cancelledError()
            return Brought(
                load.label,
                imported,
                stopped,
                (System.nanoTime() - started) / 1_000_000,
            )
        } catch (error: SQLException) {
            // SQL errors raised after a cancel are reported as 409 cancelled rather than 422.
            if (cancellable.isCancelled) throw cancelledError()
            throw EngineException(422, "DATABASE_QUERY", load.label + ": " + error.messageOf())
        } finally {
            // Rollback and close run even while the coroutine is being cancelled, and failures in
            // either are ignored.
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching { pull.rollback() }
                runCatching { pull.close() }
            }
        }
    }

    private fun copyRows(rs: ResultSet, connection: Connection, load: CrossLoad): Pair<Long, Boolean> {
        var imported = 0L
        var bytes = 0L
        val meta = rs.metaData
        val count = meta.columnCount
        // Column types are mapped once from metadata, before any row is read.
        val types = (1..count).map {
            CopiedType.fromJdbcType(
                meta.getColumnType(it),
                meta.getColumnTypeName(it),
                meta.getPrecision(it),
                meta.getScale(it)
            )
        }
        // A column label falls back to the column name, then to column_N with a 1-based N.
        val labels = Identifiers.uniqueLabels((1..count).map { meta.getColumnLabel(it) ?: meta.getColumnName(it) ?: "column_$it" })
        val table = Identifiers.quote(load.schema) + "." + Identifiers.quote(load.table)

        connection.createStatement().use {
            it.execute("CREATE SCHEMA IF NOT EXISTS " + Identifiers.quote(load.schema))
            // There is no IF NOT EXISTS here, so two loads naming the same schema and table fail
            // on the second.
            it.execute(
                "CREATE TABLE " + table + " (" + labels.indices.joinToString(", ") { index ->
                    columnDef(labels, types, meta, index)
                } + ")",
            )
        }

        val placeholders = List(count) { "?" }.joinToString(", ")
        var batched = 0
        var capped = false
        connection.prepareStatement("INSERT INTO $table VALUES ($placeholders)").use { insert ->
            while (rs.next()) {
                // Stops once the row limit or the copied-size budget is reached.
                if (imported >= rowLimit || bytes >= 100_000_000L) {
                    capped = true
                    break
                }
                for (i in 0 until count) bytes += types[i].copy(rs, i + 1, insert, i + 1)
                insert.addBatch()
                imported += 1
                batched += 1
                if (batched == 1000) {
                    insert.executeBatch()
                    batched = 0
                }
            }
            if (batched > 0) insert.executeBatch()
        }
        return imported to capped
    }

    private fun executeCopy(statement: Statement, check: SqlCheck, connection: Connection, load: CrossLoad): Pair<Long, Boolean> =
        statement.executeQuery(check.sql).use { copyRows(it, connection, load) }

    /**
     * Runs the block in a child coroutine on IO. If the awaiting coroutine is cancelled, it tries
     * statement.cancel so the blocking JDBC call can end, then rethrows.
     */
    private suspend fun <T> runCancellable(statement: Statement, block: () -> T): T = coroutineScope {
        val work = async(Dispatchers.IO) { block() }
        try {
            work.await()
        } catch (e: CancellationException) {
            runCatching { statement.cancel() }
            throw e
        }
    }

    private fun cancelledError() =
        EngineException(409, "DATABASE_CANCELLED", "Cancelled: the sources stopped their reads, and nothing changed.")

    /**
     * Uses the first non-blank line of the message, trimmed, or else the exception's simple class
     * name.
     */
    private fun Throwable.messageOf(): String =
        message?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() } ?: this::class.simpleName.orEmpty()

    private fun columnDef(names: List<String>, types: List<CopiedType>, meta: ResultSetMetaData, i: Int): String {
        // The DuckDB column type comes from the CopiedType plus the same column's precision and
        // scale.
        val ddl = types[i].duck(meta.getPrecision(i + 1), meta.getScale(i + 1))
        return Identifiers.quote(names[i]) + " " + ddl
    }

    companion object Identifiers {
        /**
         * Deduplicates without regard to case: ["id", "ID", "id"] becomes ["id", "ID_2", "id_3"].
         */
        fun uniqueLabels(names: List<String>): List<String> {
            val seen = HashMap<String, Int>()
            return names.map { name ->
                val key = name.lowercase()
                val count = seen.merge(key, 1, Int::plus)!!
                if (count == 1) name else "${name}_$count"
            }
        }

        /**
         * Doubles embedded double quotes, so a"b becomes "a""b".
         */
        fun quote(s: String) = "\"" + s.replace("\"", "\"\"") + "\""
    }
}

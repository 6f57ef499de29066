/*
 * Adapts the shared JDBC reader to SQLite, where a connection is just a local file. A profile
 * keeps only the trimmed path, with no host, port, user or TLS, and the label is the file's name.
 * openConnection only opens a file that already exists, honours the writable flag, and turns off
 * auto-commit. The whole database is presented as the single schema main, with sqlite_ tables
 * hidden, double-quote identifiers, and plans from EXPLAIN QUERY PLAN.
 */
package app.datasource

import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineField
import com.altatix.datasource.engine.EngineInfo
import com.altatix.datasource.engine.Tls

import java.nio.file.Files
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.SQLException

import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteOpenMode

/** SQLite's quirks -- a single file, no schemas, no users. */
class SqliteDialect : JdbcMetadataReader() {

    override val tableTypeFilter = arrayOf("TABLE", "VIEW")

    override val engineInfo = EngineInfo(
        DatabaseEngine.SQLITE,
        "SQLite",
        1,
        "3.x",
        null,
        listOf(EngineField("database", "File", required = true, placeholder = "data/dev.db")),
        listOf("browse", "query", "write"),
    )

    override fun createPlanner(connection: Connection): EnginePlanner = SqliteExplainQueryPlan

    override fun buildProfile(id: String, name: String, request: ConnectionRequest, createdAt: Long, updatedAt: Long): ConnectionProfile {
        val path = request.database.trim()
        // A blank or whitespace-only path is rejected through ConnectionValidator.fail before any
        // profile is built.
        if (path.isEmpty()) ConnectionValidator.fail("Give the SQLite file's path.")
        // Host and user are empty, the port is null and TLS is DISABLE, since a local file has no
        // network endpoint.
        return ConnectionProfile(id, name, engineInfo.id, "", null, path, "", Tls.DISABLE,
            writes = request.writes, createdAt = createdAt, updatedAt = updatedAt)
    }

    /**
     * "data/dev.db" is labelled "dev.db". A path that is empty or ends in a slash leaves nothing
     * after the last slash, so the label becomes "SQLite".
     */
    override fun buildLabel(request: ConnectionRequest): String =
        request.database.trim().substringAfterLast('/').ifEmpty { "SQLite" }

    /**
     * Hides SQLite's internal bookkeeping tables, such as sqlite_sequence.
     */
    override fun isExcludedTable(tableName: String): Boolean = tableName.startsWith("sqlite_")

    override fun openConnection(target: ConnectionTarget, writable: Boolean, loginTimeoutSeconds: Int): Connection {
        val file = target.file
            ?: throw SQLException("No file given for this SQLite connection.", "08001")
        // Rejects a missing path or a directory with SQLState 08001, the connection-failure class.
        if (!Files.isRegularFile(file)) {
            throw SQLException("There is no file at $file.", "08001")
        }
        val config = SQLiteConfig().apply {
            setReadOnly(!writable)
            // The default opens with CREATE, which would invent an empty database at a
            // mistyped path instead of reporting it.
            resetOpenMode(SQLiteOpenMode.CREATE)
            // SQLite has no login, so the timeout is reused as the wait on a locked database,
            // converted to milliseconds: 10 seconds becomes 10000.
            setBusyTimeout(loginTimeoutSeconds * 1_000)
        }
        val connection = config.createConnection("jdbc:sqlite:$file")
        // As with the other dialects, writes stay uncommitted until the caller commits.
        connection.autoCommit = false
        return connection
    }

    override fun describeVersion(connection: Connection): String =
        "SQLite ${connection.metaData.databaseProductVersion}"

    /**
     * Null means encryption is not reported for a plain file.
     */
    override fun isEncrypted(connection: Connection): Boolean? = null

    override fun listSchemas(connection: Connection): List<String> = listOf("main")

    override fun getCurrentSchema(connection: Connection): String = "main"

    /**
     * Null catalog and schema leave the metadata queries unfiltered, because SQLite has neither.
     */
    override fun resolveCatalogAndSchema(metaData: DatabaseMetaData, schema: String): Pair<String?, String?> = null to null

    override fun quoteIdentifier(identifier: String): String = quoteIdentifier(identifier, '"')

    /**
     * The schema is ignored, so ("main", "t") yields just the quoted table name.
     */
    override fun qualifiedName(schema: String, table: String): String = quoteIdentifier(table)

    /**
     * Prefixing EXPLAIN QUERY PLAN makes SQLite return the plan rows instead of the query's
     * results.
     */
    override fun buildExplain(sql: String): String = "EXPLAIN QUERY PLAN $sql"
}

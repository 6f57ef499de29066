/*
 * Supplies the SQL Server specifics that the shared JDBC metadata reader leaves to each engine.
 * openConnection builds a JDBC URL with buildUrl from the target's profile and hands it, with the
 * user and password, to the injected DriverProvider. Every connection comes back with auto-commit
 * off and with the read-only flag set from the writable argument. Identifiers are bracket-quoted,
 * and qualifiedName feeds the sample query and the OBJECT_ID row-count lookup. runExplain wraps
 * the caller's execute callback in SHOWPLAN_TEXT on and off.
 */
package app.datasource

import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineField
import com.altatix.datasource.engine.EngineInfo
import com.altatix.datasource.engine.Tls

import java.sql.Connection
import java.sql.DatabaseMetaData
import java.util.Properties

/** SQL Server's driver metadata and bracket-quoted SQL over [JdbcMetadataReader]. */
class SqlServerDialect(private val driverProvider: DriverProvider = DriverProvider.default) : JdbcMetadataReader() {

    override val tableTypeFilter = arrayOf("TABLE", "VIEW")

    override val engineInfo = EngineInfo(
        DatabaseEngine.SQLSERVER,
        "SQL Server",
        1,
        "2017 and later, Azure SQL",
        1433,
        listOf(
            EngineField("host", "Host", required = true, placeholder = "localhost"),
            EngineField("port", "Port", placeholder = "1433"),
            EngineField("database", "Database", placeholder = "shop"),
            EngineField("user", "User", required = true, placeholder = "sa"),
            EngineField("password", "Password"),
            EngineField("tls", "TLS"),
        ),
        listOf("browse", "query", "write"),
        DatabaseDriver.SQLSERVER,
    )

    override fun createPlanner(connection: Connection): EnginePlanner = SqlServerPlanReader

    fun buildUrl(target: ConnectionTarget, loginTimeoutSeconds: Int): String {
        val p = target.profile
        // REQUIRE encrypts but accepts any server certificate. VERIFY checks the certificate, and
        // when tunnelledFrom is set it also names that host as the one the certificate must carry.
        val tls = when (p.tls) {
            Tls.DISABLE -> "encrypt=false"
            Tls.REQUIRE -> "encrypt=true;trustServerCertificate=true"
            Tls.VERIFY -> {
                val tunnelHost = p.tunnelledFrom?.let { ";hostNameInCertificate=$it" } ?: ""
                "encrypt=true;trustServerCertificate=false$tunnelHost"
            }
        }
        // Semicolons separate URL properties, so they are stripped from the name, and "shop;x"
        // becomes ";databaseName=shopx". A blank name leaves the property out entirely.
        val db = if (p.database.isBlank()) "" else ";databaseName=" + p.database.replace(";", "")
        val host = LocalHostChecker.formatHost(p.host)
        // A profile without a port falls back to engineInfo's 1433.
        val port = p.port ?: engineInfo.defaultPort
        return "jdbc:sqlserver://$host:$port$db;$tls;loginTimeout=$loginTimeoutSeconds;applicationName=wtfcode"
    }

    override fun openConnection(target: ConnectionTarget, writable: Boolean, loginTimeoutSeconds: Int): Connection {
        val props = Properties()
        props["user"] = target.profile.user
        // A null password leaves the property absent rather than sending an empty one.
        target.password?.let { props["password"] = it }
        val connection = driverProvider.connect(DatabaseDriver.SQLSERVER, buildUrl(target, loginTimeoutSeconds), props)
        // Callers must commit writes themselves, and a connection opened without writable is
        // flagged read-only.
        connection.autoCommit = false
        connection.isReadOnly = !writable
        return connection
    }

    /**
     * A failed query or a missing row yields null, which keeps "unknown" apart from false.
     */
    override fun isEncrypted(connection: Connection): Boolean? = runCatching {
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT encrypt_option FROM sys.dm_exec_connections WHERE session_id = @@SPID").use { rs ->
                if (rs.next()) rs.getString(1).equals("TRUE", ignoreCase = true) else null
            }
        }
    }.getOrNull()

    override fun listSchemas(connection: Connection): List<String> {
        val names = mutableListOf<String>()
        // Passing the connection's catalog limits the listing to the current database.
        connection.metaData.getSchemas(connection.catalog, null).use { rs ->
            while (rs.next()) {
                val name = rs.getString("TABLE_SCHEM")
                // Schemas prefixed with db_ are the fixed database-role schemas, such as db_owner,
                // and are hidden along with the built-ins.
                if (name !in systemSchemas && !name.startsWith("db_")) names.add(name)
            }
        }
        return names.sorted()
    }

    /**
     * Falls back to dbo when reading the schema throws or gives null.
     */
    override fun getCurrentSchema(connection: Connection): String =
        runCatching { connection.schema }.getOrNull() ?: "dbo"

    override fun resolveCatalogAndSchema(metaData: DatabaseMetaData, schema: String): Pair<String?, String?> =
        metaData.connection.catalog to schema

    /**
     * A closing bracket is escaped by doubling it, so a]b becomes [a]]b].
     */
    override fun quoteIdentifier(identifier: String): String = "[" + identifier.replace("]", "]]") + "]"

    override fun buildSampleQuery(schema: String, table: String): String =
        "SELECT TOP 100 * FROM ${qualifiedName(schema, table)}"

    override fun runExplain(
        connection: Connection,
        sql: String,
        execute: (String) -> List<List<String>>,
    ): List<List<String>> {
        // While SHOWPLAN_TEXT is on, the server returns the plan text instead of running the
        // statement. The finally block switches it off even if execute throws, so later statements
        // on this connection run normally.
        connection.createStatement().use { it.execute("SET SHOWPLAN_TEXT ON") }
        try {
            return execute(sql)
        } finally {
            connection.createStatement().use { it.execute("SET SHOWPLAN_TEXT OFF") }
        }
    }

    override fun getRowCount(connection: Connection, schema: String, table: String): Long? = runCatching {
        // In sys.partitions, the clustered index or heap (index_id <= 1) carries the
        // whole table's row count; nonclustered indexes would merely double it.
        connection.prepareStatement(
            "SELECT SUM(p.rows) FROM sys.partitions p WHERE p.object_id = OBJECT_ID(?) AND p.index_id IN (0, 1)",
        ).use { statement ->
            statement.setString(1, qualifiedName(schema, table))
            // The result is null when no row comes back or when SUM is NULL, for example when
            // OBJECT_ID matches no table. Any SQL error also becomes null through runCatching.
            statement.executeQuery().use { resultSet ->
                if (!resultSet.next()) return@use null
                resultSet.getLong(1).takeUnless { resultSet.wasNull() }
            }
        }
    }.getOrNull()

    companion object {
        // Built-in schemas left out of the schema list; db_* ones are filtered separately.
        private val systemSchemas = setOf("sys", "INFORMATION_SCHEMA", "guest")
    }
}

/*
 * Opens JDBC connections to Redshift and supplies the engine-specific hooks that the
 * JdbcMetadataReader base class calls for browsing and querying. openConnection turns the target's
 * profile into driver properties and a URL and hands them to the DriverProvider. The returned
 * connection has autocommit off, so the later metadata calls run inside an open transaction.
 * Schema listing hides system schemas, and row counts come from a system view.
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

class RedshiftEngine(
    private val driverProvider: DriverProvider = DriverProvider.default,
) : JdbcMetadataReader() {
    override val engineInfo: EngineInfo = EngineInfo(
        id = DatabaseEngine.REDSHIFT,
        title = "Redshift",
        apiVersion = 1,
        serverVersions = "Provisioned clusters and Serverless",
        defaultPort = 5439,
        fields = listOf(
            EngineField("host", "Endpoint", required = true, placeholder = "analytics.abc123.us-east-1.redshift.amazonaws.com"),
            EngineField("port", "Port", placeholder = "5439"),
            EngineField("database", "Database", required = true, placeholder = "dev"),
            EngineField("user", "User", required = true, placeholder = "readonly"),
            EngineField("password", "Password"),
            EngineField("tls", "TLS"),
        ),
        capabilities = listOf("browse", "query", "write"),
        driver = DatabaseDriver.REDSHIFT,
    )

    override val requiresDatabase = true
    override val tableTypeFilter = arrayOf("TABLE", "VIEW", "MATERIALIZED VIEW", "EXTERNAL TABLE")

    /**
     * Writable only lifts the read-only flag; autocommit stays off either way, so callers must
     * commit or roll back themselves.
     */
    override fun openConnection(target: ConnectionTarget, writable: Boolean, timeoutSeconds: Int): Connection {
        val profile = target.profile
        val props = Properties().apply {
            setProperty("user", profile.user)
            // A null password leaves the property unset rather than setting it to an empty value.
            target.password?.let { setProperty("password", it) }
            // The same number of seconds bounds both the login and the socket connect.
            setProperty("loginTimeout", timeoutSeconds.toString())
            setProperty("connectTimeout", timeoutSeconds.toString())
            setProperty("ApplicationName", "wtfcode")
            when (profile.tls) {
                Tls.DISABLE -> setProperty("ssl", "false")
                Tls.REQUIRE -> {
                    setProperty("ssl", "true")
                    setProperty("sslmode", "require")
                }
                Tls.VERIFY -> {
                    setProperty("ssl", "true")
                    setProperty(
                        "sslmode",
                        if (profile.tunnelledFrom != null) {
                            "verify-ca"
                        } else {
                            "verify-full"
                        },
                    )
                }
            }
        }
        val host = LocalHostChecker.formatHost(profile.host)
        val port = profile.port ?: engineInfo.defaultPort
        val url = "jdbc:redshift://$host:$port/${profile.database}"
        return driverProvider.connect(DatabaseDriver.REDSHIFT, url, props).apply {
            autoCommit = false
            isReadOnly = !writable
        }
    }

    /**
     * Returns null on every call, so encryption status is reported as unknown rather than true or
     * false.
     */
    override fun isEncrypted(connection: Connection): Boolean? = null

    override fun listSchemas(connection: Connection): List<String> =
        connection.metaData.schemas.use { rows ->
            buildList {
                // Rows are added in metadata order, then duplicates are removed and the names
                // sorted before returning.
                while (rows.next()) {
                    val schemaName = rows.getString("TABLE_SCHEM")
                    if (!isSystemSchema(schemaName)) add(schemaName)
                }
            }
        }.distinct().sorted()

    /**
     * Any exception from reading the schema becomes null instead of reaching the caller.
     */
    override fun getCurrentSchema(connection: Connection): String? = runCatching { connection.schema }.getOrNull()

    /**
     * No catalog is used; the schema name passes through unchanged.
     */
    override fun resolveCatalogAndSchema(metaData: DatabaseMetaData, schema: String): Pair<String?, String> =
        null to schema

    override fun quoteIdentifier(identifier: String): String = quoteIdentifier(identifier, '"')

    /**
     * Reads the row estimate from SVV_TABLE_INFO; the transaction is rolled back afterwards.
     */
    override fun getRowCount(connection: Connection, schema: String, table: String): Long? =
        runCatching {
            connection.prepareStatement(
                """SELECT tbl_rows FROM svv_table_info WHERE "schema" = ? AND "table" = ?""",
            ).use { statement ->
                statement.setString(1, schema)
                statement.setString(2, table)
                // No matching row gives null, and a NULL tbl_rows also gives null through the
                // wasNull check instead of 0.
                statement.executeQuery().use { results ->
                    if (!results.next()) null else results.getLong(1).takeIf { !results.wasNull() }
                }
            }
        }.getOrNull().also {
            // Runs whether the query succeeded or failed, because autocommit is off and the read
            // opened a transaction; a failed rollback is ignored.
            runCatching { connection.rollback() }
        }

    override fun createPlanner(connection: Connection): EnginePlanner = ExplainPlanner(this)

    /**
     * Matches exact names plus the pg_temp and pg_toast prefixes, so a schema such as pg_temp_3 is
     * hidden as well.
     */
    private fun isSystemSchema(name: String): Boolean =
        name == "information_schema" ||
            name == "pg_catalog" ||
            name == "pg_internal" ||
            name == "catalog_history" ||
            name.startsWith("pg_temp") ||
            name.startsWith("pg_toast")
}

/*
 * Adapts the shared JDBC metadata reader to ClickHouse. It describes the engine's connection form
 * and turns a connection request into a profile whose port depends on TLS. It opens an HTTP or
 * HTTPS JDBC connection that is marked read-only both through a server setting and on the JDBC
 * connection itself. Browsing answers come partly from the parent's JDBC metadata, with column
 * defaults cleared, and partly from queries on system.tables and system.data_skipping_indices.
 * Foreign keys are always reported as absent, and every connection opened here is read-only,
 * matching buildProfile's refusal of write requests.
 */
package app.datasource

import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.browse.IndexInfo
import com.altatix.datasource.browse.Reference
import com.altatix.datasource.browse.TableRef
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineField
import com.altatix.datasource.engine.EngineInfo
import com.altatix.datasource.engine.Tls
import com.altatix.datasource.index.ClickHousePlans
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.util.Properties

/**
 * The driverProvider is used only in openConnection to obtain the JDBC connection, so swapping it
 * changes how connections are made without changing the URL or properties built here.
 */
internal class ClickHouseDialect(private val driverProvider: DriverProvider = DriverProvider.default) : JdbcMetadataReader() {

    /**
     * Port is optional in the form: defaultPort 8123 is the plain HTTP fallback, and buildProfile
     * substitutes 8443 when TLS is enabled. Capabilities cover browsing and querying only.
     */
    override val engineInfo = EngineInfo(
        id = DatabaseEngine.CLICKHOUSE,
        title = "ClickHouse",
        apiVersion = 1,
        serverVersions = "24.8 and later, and ClickHouse Cloud",
        defaultPort = 8123,
        fields = listOf(
            EngineField("host", "Host", required = true, placeholder = "localhost"),
            EngineField("port", "Port", placeholder = "8123, or 8443 with TLS"),
            EngineField("database", "Database", placeholder = "default"),
            EngineField("user", "User", required = true, placeholder = "default"),
            EngineField("password", "Password"),
            EngineField("tls", "TLS"),
        ),
        capabilities = listOf("browse", "query"),
        driver = DatabaseDriver.CLICKHOUSE,
    )

    override fun createPlanner(connection: Connection): EnginePlanner = ClickHousePlans

    override fun backslashEscapes() = true

    override val tableTypeFilter: Array<String> = arrayOf("TABLE", "VIEW")

    override fun buildProfile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        updatedAt: Long,
    ): ConnectionProfile {
        // Write requests are refused here, before TLS or port are resolved, with a message giving
        // the lack of transactions as the reason.
        if (request.writes) ConnectionValidator.fail(
            "ClickHouse has no transactions, so a change could not be rolled back: " +
                "its connections are read-only.",
        )
        val tls = ConnectionValidator.parseTls(request)
        // Without an explicit port, pick the HTTP or HTTPS default depending on TLS.
        val port = request.port ?: if (tls == Tls.DISABLE) engineInfo.defaultPort else 8443
        // The request is copied with the resolved port, so the parent builds the profile from a
        // concrete port instead of null.
        return super.buildProfile(id, name, request.copy(port = port), createdAt, updatedAt)
    }

    override fun openConnection(target: ConnectionTarget, writable: Boolean, timeoutSeconds: Int): Connection {
        val profile = target.profile
        val properties = Properties().apply {
            setProperty("user", profile.user)
            target.password?.let { setProperty("password", it) }
            setProperty("client_name", "wtfcode")
            // The timeout is converted to milliseconds in Long arithmetic, so 30 seconds becomes
            // "30000".
            setProperty("connection_timeout", (timeoutSeconds * 1000L).toString())
            // Read-only is requested as a server setting here and again on the JDBC connection
            // below, whatever value the writable argument has.
            setProperty("clickhouse_setting_readonly", "1")
            setProperty("jdbc_ignore_unsupported_values", "true")
            // REQUIRE and VERIFY both turn SSL on and differ only in ssl_mode, TRUST versus
            // STRICT.
            when (profile.tls) {
                Tls.DISABLE -> setProperty("ssl", "false")
                Tls.REQUIRE -> {
                    setProperty("ssl", "true")
                    setProperty("ssl_mode", "TRUST")
                }
                Tls.VERIFY -> {
                    setProperty("ssl", "true")
                    setProperty("ssl_mode", "STRICT")
                }
            }
        }
        val url = "jdbc:clickhouse:" +
            (if (profile.tls == Tls.DISABLE) "http" else "https") +
            "://${LocalHostChecker.formatHost(profile.host)}:${profile.port ?: engineInfo.defaultPort}/" +
            profile.database.ifBlank { "default" }
        val connection = driverProvider.connect(DatabaseDriver.CLICKHOUSE, url, properties)
        connection.isReadOnly = true
        return connection
    }

    override fun isEncrypted(connection: Connection): Boolean? = runCatching {
        connection.metaData.url.lowercase().contains("https://")
    }.getOrNull()

    /**
     * Names are lowercased only for the comparison, so "System" or "INFORMATION_SCHEMA" is dropped
     * too. The remaining names are sorted alphabetically.
     */
    override fun listSchemas(connection: Connection): List<String> = connection.metaData.schemas.use { rows ->
        buildList { while (rows.next()) add(rows.getString("TABLE_SCHEM")) }
            .filter { it.lowercase() !in reservedSchemas }
            .sorted()
    }

    override fun getCurrentSchema(connection: Connection): String? = connection.schema

    /**
     * No catalog is used. The schema is passed through unchanged.
     */
    override fun resolveCatalogAndSchema(metaData: DatabaseMetaData, schema: String): Pair<String?, String> =
        null to schema

    override fun quoteIdentifier(identifier: String): String = quoteIdentifier(identifier, '`')

    /**
     * Tables come from system.tables instead of JDBC metadata. Temporary tables are excluded, and
     * the SQL already orders the rows by name.
     */
    override fun listTables(connection: Connection, schema: String): List<TableRef> = connection
        .prepareStatement("SELECT name, engine FROM system.tables WHERE database = ? AND NOT is_temporary ORDER BY name")
        .use { statement ->
            statement.setString(1, schema)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        val name = rows.getString(1)
                        // Example: an engine of "View" or "MaterializedView" gives "view", while
                        // "MergeTree" or a NULL engine gives "table".
                        val kind = if ((rows.getString(2) ?: "").endsWith("View")) "view" else "table"
                        add(TableRef(name, kind, buildSampleQuery(schema, name)))
                    }
                }
            }
        }

    /**
     * Column defaults from the parent reader are cleared to null.
     */
    override fun listColumns(connection: Connection, schema: String, table: String): List<ColumnInfo> = super.listColumns(
        connection,
        schema,
        table,
    ).map { it.copy(default = null) }

    /**
     * Defaults are cleared in the bulk per-table map as well, so it agrees with listColumns.
     */
    override fun mapColumnsByTable(connection: Connection, schema: String): Map<String, List<ColumnInfo>> =
        super.mapColumnsByTable(connection, schema).mapValues { (_, columns) ->
            columns.map { it.copy(default = null) }
        }

    override fun listIndexes(connection: Connection, schema: String, table: String): List<IndexInfo> {
        val primaryKey = connection
            .prepareStatement("SELECT primary_key FROM system.tables WHERE database = ? AND name = ?")
            .use {
                it.setString(1, schema)
                it.setString(2, table)
                // A missing row and a NULL primary_key both become an empty string, which leads to
                // no primary entry below.
                it.executeQuery().use { rows -> if (rows.next()) rows.getString(1) ?: "" else "" }
            }
        val skipping = connection.prepareStatement(
            "SELECT name, expr FROM system.data_skipping_indices " +
                "WHERE database = ? AND table = ? ORDER BY name",
        ).use { statement ->
            statement.setString(1, schema)
            statement.setString(2, table)
            statement.executeQuery().use { rows ->
                buildList {
                    // Each skipping index is reported with its whole expression as a single entry
                    // and is never unique.
                    while (rows.next()) add(IndexInfo(rows.getString(1), listOf(rows.getString(2)), unique = false))
                }
            }
        }
        // The primary key comes first, followed by the data skipping indices.
        val primary = if (primaryKey.isBlank()) {
            emptyList()
        } else {
            // The key string is split on ", ", so "id, ts" becomes ["id", "ts"].
            listOf(
                IndexInfo(
                    "primary key (sparse, not unique)",
                    primaryKey.split(", "),
                    unique = false,
                    primary = true,
                ),
            )
        }
        return primary + skipping
    }

    /**
     * Both lists are always empty.
     */
    override fun listForeignKeys(
        connection: Connection,
        schema: String,
        table: String,
    ): Pair<List<Reference>, List<Reference>> = emptyList<Reference>() to emptyList()

    /**
     * Any exception yields null, and so does a missing row or a NULL total_rows.
     */
    override fun getRowCount(connection: Connection, schema: String, table: String): Long? = runCatching {
        connection.prepareStatement(
            "SELECT total_rows FROM system.tables WHERE database = ? AND name = ?",
        ).use { statement ->
            statement.setString(1, schema)
            statement.setString(2, table)
            statement.executeQuery().use { rows ->
                if (rows.next()) rows.getLong(1).takeIf { !rows.wasNull() } else null
            }
        }
    }.getOrNull()

    companion object {
        // These are compared against lowercased schema names in listSchemas.
        private val reservedSchemas = setOf("system", "information_schema")
    }
}

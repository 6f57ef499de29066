/*
 * Opens PostgreSQL JDBC connections for a stored connection target and answers the engine-specific
 * questions of the shared metadata reader. openConnection turns the profile into driver
 * properties, chooses an sslmode and a source of trusted certificates from the TLS setting, and
 * returns a connection with autocommit off that is read-only unless writes were asked for. Because
 * autocommit is off, the encryption and row-count probes each roll back afterwards, so their
 * queries leave no transaction open on the caller's connection. Schema listing hides system
 * schemas, and bound parameters go out untyped so the server works out their types.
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
import java.sql.PreparedStatement
import java.sql.Types
import java.util.Properties

/**
 * PostgreSQL over JDBC through the [DriverProvider]: schema listing,
 * TLS status from `pg_stat_ssl`, row estimates from `pg_class`, and the
 * EXPLAIN planner.
 */
open class PostgresEngine(
    private val locator: CertificateResolver = RdsCertificateResolver(),
    private val driverProvider: DriverProvider = DriverProvider.default,
) : JdbcMetadataReader() {

    override val engineInfo = EngineInfo(
        id = DatabaseEngine.POSTGRESQL,
        title = "PostgreSQL",
        apiVersion = 1,
        serverVersions = "12 and later",
        defaultPort = 5432,
        fields = listOf(
            EngineField("host", "Host", required = true, placeholder = "localhost"),
            EngineField("port", "Port", placeholder = "5432"),
            EngineField("database", "Database", required = true, placeholder = "shop"),
            EngineField("user", "User", required = true, placeholder = "readonly"),
            EngineField("password", "Password"),
            EngineField("tls", "TLS"),
        ),
        capabilities = listOf("browse", "query", "write"),
        driver = DatabaseDriver.POSTGRESQL,
    )

    /**
     * Relation kinds offered to the table listing through tableTypeFilter: plain tables plus
     * views, materialized views, partitioned tables and foreign tables.
     */
    private val tableTypes =
        arrayOf("TABLE", "VIEW", "MATERIALIZED VIEW", "PARTITIONED TABLE", "FOREIGN TABLE")

    override fun openConnection(
        target: ConnectionTarget,
        writable: Boolean,
        timeoutSeconds: Int,
    ): Connection {
        val profile = target.profile
        val props = Properties().apply {
            setProperty("user", profile.user)
            target.password?.let { setProperty("password", it) }
            setProperty("connectTimeout", timeoutSeconds.toString())
            setProperty("loginTimeout", timeoutSeconds.toString())
            setProperty("ApplicationName", "wtfcode")
            when (profile.tls) {
                Tls.DISABLE -> setProperty("sslmode", "disable")
                Tls.REQUIRE -> setProperty("sslmode", "require")
                Tls.VERIFY -> {
                    // Tunnelled: verify the chain only, no hostname check.
                    // Untunnelled: full verification.
                    setProperty(
                        "sslmode",
                        if (profile.tunnelledFrom != null) "verify-ca" else "verify-full",
                    )
                    // The certificate is looked up by the same host that chose verify-ca above:
                    // tunnelledFrom when it is set, otherwise the profile host.
                    val lookupHost = profile.tunnelledFrom ?: profile.host
                    val cert = locator.forHost(lookupHost)
                    if (cert != null) {
                        setProperty("sslrootcert", cert.toString())
                    } else {
                        // With no certificate file for the host, the driver's
                        // DefaultJavaSSLFactory is used, so the chain is checked against the JVM's
                        // default trust store.
                        setProperty("sslfactory", "org.postgresql.ssl.DefaultJavaSSLFactory")
                    }
                }
            }
        }
        val host = LocalHostChecker.formatHost(profile.host)
        // A missing port falls back to 5432.
        val port = profile.port ?: engineInfo.defaultPort
        val url = "jdbc:postgresql://$host:$port/${profile.database}"
        val connection = driverProvider.connect(DatabaseDriver.POSTGRESQL, url, props)
        // Autocommit stays off for every connection, so callers must commit or roll back.
        // Read-only is set whenever writable is false.
        connection.autoCommit = false
        connection.isReadOnly = !writable
        return connection
    }

    override val requiresDatabase = true
    override val tableTypeFilter get() = tableTypes

    /**
     * No catalog is returned, and the schema passes through unchanged, because a PostgreSQL
     * connection is already bound to one database.
     */
    override fun resolveCatalogAndSchema(metaData: DatabaseMetaData, schema: String) =
        null as String? to schema

    override fun quoteIdentifier(name: String) = quoteIdentifier(name, '"')

    override fun getCurrentSchema(connection: Connection): String? = connection.schema

    override fun listSchemas(connection: Connection): List<String> {
        val schemas = connection.metaData.schemas.use { rs ->
            buildList {
                while (rs.next()) {
                    val name = rs.getString("TABLE_SCHEM")
                    // Only the names that isSystemSchema rejects are dropped. The rest are sorted
                    // by plain string order before being returned.
                    if (!isSystemSchema(name)) add(name)
                }
            }
        }
        return schemas.sorted()
    }

    /**
     * Whether this backend's connection uses SSL; null when the row is missing or the query
     * fails.
     */
    override fun isEncrypted(connection: Connection): Boolean? {
        // Any SQL failure, such as a server without pg_stat_ssl, becomes null here rather than an
        // exception.
        val ssl = runCatching {
            connection.createStatement().use { s ->
                s.executeQuery("SELECT ssl FROM pg_stat_ssl WHERE pid = pg_backend_pid()")
                    .use { rs -> if (rs.next()) rs.getBoolean(1) else null }
            }
        }.getOrNull()
        // End the query's implicit transaction.
        runCatching { connection.rollback() }
        return ssl
    }

    /**
     * Uses the planner's reltuples estimate, not an exact count. An unknown name makes to_regclass
     * return NULL, which matches no row, so the result is null.
     */
    override fun getRowCount(connection: Connection, schema: String, table: String): Long? {
        val rows = runCatching {
            connection.prepareStatement(
                "SELECT reltuples::bigint FROM pg_class WHERE oid = to_regclass(?)",
            ).use { stmt ->
                stmt.setString(1, "${quoteIdentifier(schema)}.${quoteIdentifier(table)}")
                stmt.executeQuery().use { rs ->
                    if (rs.next()) {
                        val n = rs.getLong(1)
                        // A negative reltuples, which a never-analyzed table can have, is reported
                        // as null instead.
                        if (n >= 0) n else null
                    } else {
                        null
                    }
                }
            }
        }.getOrNull()
        // Ends the implicit transaction that the lookup started, and ignores any error from doing
        // so.
        runCatching { connection.rollback() }
        return rows
    }

    override fun createPlanner(connection: Connection): EnginePlanner = PostgresExplainAnalyzePlan

    /**
     * Types.OTHER sends the string with no declared type, so the server casts it to whatever the
     * statement expects. For example, "42" can bind to an integer column.
     */
    override fun bindParameter(stmt: PreparedStatement, index: Int, value: String?) {
        if (value == null) {
            stmt.setNull(index, Types.OTHER)
        } else {
            stmt.setObject(index, value, Types.OTHER)
        }
    }

    /**
     * The prefixes also cover numbered variants such as pg_toast_temp_1 and pg_temp_3.
     */
    private fun isSystemSchema(name: String): Boolean =
        name == "information_schema" || name == "pg_catalog" ||
            name.startsWith("pg_toast") || name.startsWith("pg_temp")
}

/*
 * Opens MySQL connections through the driver provider and reads schema, table and session details
 * for the shared JDBC metadata reader. openConnection turns a connection profile into driver
 * properties and a URL, then sets read-only and autocommit on the returned connection. The other
 * overrides act on a connection that is already open, and each of them treats a MySQL catalog as a
 * schema. A TLS certificate is loaded from the resolver only when the profile asks for full
 * verification.
 */
package app.datasource

import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineField
import com.altatix.datasource.engine.EngineInfo
import com.altatix.datasource.engine.Tls
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.util.Properties

open class MySqlDialect(
    private val certificateLocator: CertificateResolver = RdsCertificateResolver(),
    private val driverProvider: DriverProvider = DriverProvider.default,
) : JdbcMetadataReader() {
    /**
     * Describes the engine's connection form fields, and defaultPort is used when the profile has
     * no port.
     */
    override val engineInfo = EngineInfo(
        id = DatabaseEngine.MYSQL,
        title = "MySQL",
        apiVersion = 1,
        serverVersions = "8.0 and later",
        defaultPort = 3306,
        fields = listOf(
            EngineField("host", "Host", required = true, placeholder = "localhost"),
            EngineField("port", "Port", placeholder = "3306"),
            EngineField("database", "Database", placeholder = "shop"),
            EngineField("user", "User", required = true, placeholder = "readonly"),
            EngineField("password", "Password"),
            EngineField("tls", "TLS"),
        ),
        capabilities = listOf("browse", "query", "write"),
        driver = DatabaseDriver.MYSQL,
    )
    override fun backslashEscapes() = true
    override val tableTypeFilter = arrayOf("TABLE", "VIEW")

    override fun openConnection(target: ConnectionTarget, writable: Boolean, timeoutSeconds: Int): Connection {
        val profile: ConnectionProfile = target.profile
        val props = Properties().apply {
            setProperty("user", profile.user)
            target.password?.let { setProperty("password", it) }
            // The timeout is given in seconds, but the driver property is in milliseconds, so 30
            // becomes "30000".
            setProperty("connectTimeout", (timeoutSeconds * 1000).toString())
            setProperty("useCursorFetch", "true")
            setProperty("generateSimpleParameterMetadata", "true")
            setProperty("allowMultiQueries", "false")
            setProperty("allowLoadLocalInfile", "false")
            setProperty("nullDatabaseMeansCurrent", "true")
            setProperty(
                "sslMode",
                when (profile.tls) {
                    Tls.DISABLE -> "DISABLED"
                    Tls.REQUIRE -> "REQUIRED"
                    // A tunnelled profile checks only the certificate chain and not the host name,
                    // while a direct profile checks both.
                    Tls.VERIFY -> if (profile.tunnelledFrom != null) "VERIFY_CA" else "VERIFY_IDENTITY"
                },
            )

            // When tunnelled, the certificate is looked up by the original host instead of the
            // tunnel host.
            val lookupHost = profile.tunnelledFrom ?: profile.host
            certificateLocator.forHost(lookupHost)?.let { cert ->
                val trustCert = when (profile.tls) {
                    Tls.VERIFY -> cert
                    else -> null
                }
                // Only Tls.VERIFY installs the found certificate as a PKCS12 trust store, and
                // REQUIRE and DISABLE ignore it.
                if (trustCert != null) {
                    val trustStoreUrl = CertificateConverter.convertToPkcs12(trustCert)
                    setProperty("trustCertificateKeyStoreUrl", trustStoreUrl.toUri().toString())
                    setProperty("trustCertificateKeyStoreType", "PKCS12")
                    setProperty("trustCertificateKeyStorePassword", "wtfcode")
                }
            }

            // Public key retrieval is enabled only for an unencrypted, untunnelled connection to a
            // loopback host.
            if (profile.tls == Tls.DISABLE && profile.tunnelledFrom == null && LocalHostChecker.isLoopback(profile.host)) {
                setProperty("allowPublicKeyRetrieval", "true")
            }
        }
        val url = "jdbc:mysql://${LocalHostChecker.formatHost(profile.host)}:${profile.port ?: engineInfo.defaultPort}/${profile.database}"
        return driverProvider.connect(DatabaseDriver.MYSQL, url, props).apply {
            // These are applied after connecting, so each connection starts outside autocommit and
            // follows the writable flag.
            isReadOnly = !writable
            autoCommit = false
        }
    }

    // True when the session negotiated a TLS cipher; null if the check fails.
    override fun isEncrypted(connection: Connection): Boolean? = runCatching {
        // The cipher is read from column 2, and if no row comes back the session counts as
        // unencrypted.
        connection.createStatement().use { statement ->
            statement.executeQuery("SHOW SESSION STATUS LIKE 'Ssl_cipher'").use { resultSet ->
                if (resultSet.next()) !resultSet.getString(2).isNullOrBlank() else false
            }
        }
    }.getOrNull()

    /**
     * Returns MySQL catalogs as schemas, drops the system ones by case-insensitive name, and sorts
     * the rest alphabetically.
     */
    override fun listSchemas(connection: Connection): List<String> {
        val schemas = mutableListOf<String>()
        connection.metaData.catalogs.use { resultSet ->
            while (resultSet.next()) {
                val schema = resultSet.getString("TABLE_CAT")
                if (schema.lowercase() !in SYSTEM_SCHEMAS) {
                    schemas.add(schema)
                }
            }
        }
        return schemas.sorted()
    }

    override fun getCurrentSchema(connection: Connection): String? = connection.catalog

    /**
     * The schema name is used as the catalog, and the schema part is always null.
     */
    override fun resolveCatalogAndSchema(metaData: DatabaseMetaData, schema: String): Pair<String, String?> =
        schema to null

    override fun quoteIdentifier(identifier: String): String = quoteIdentifier(identifier, '`')

    /**
     * Returns null when the table is not found, when TABLE_ROWS is SQL NULL, or when the query
     * throws.
     */
    override fun getRowCount(connection: Connection, schema: String, table: String): Long? =
        runCatching {
            connection.prepareStatement(
                "SELECT TABLE_ROWS FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
            ).use { statement ->
                statement.setString(1, schema)
                statement.setString(2, table)
                statement.executeQuery().use { resultSet ->
                    if (resultSet.next()) resultSet.getLong(1).takeIf { !resultSet.wasNull() } else null
                }
            }
        }.getOrNull()

    /**
     * The planner is chosen from the server's reported product version string.
     */
    override fun createPlanner(connection: Connection): EnginePlanner =
        ExplainAnalyzer.forVersion(connection.metaData.databaseProductVersion)

    private companion object {
        // Entries are lowercase because listSchemas lowercases each name before checking it here.
        val SYSTEM_SCHEMAS = setOf("mysql", "information_schema", "performance_schema", "sys")
    }
}

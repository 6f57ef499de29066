/*
 * Describes the Trino engine to the connection layer: its form fields, the checks run while a
 * profile is built, and how a JDBC connection is opened from a profile. Building a profile rejects
 * write access and any password without TLS, then fills in a port. Opening a connection adds the
 * TLS properties and the password only when TLS is on, and always marks the connection read-only.
 * Metadata is read under the connection's catalog, skips information_schema, and reports no
 * foreign keys.
 */
package app.datasource

import com.altatix.datasource.browse.Reference
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineField
import com.altatix.datasource.engine.EngineInfo
import com.altatix.datasource.engine.Tls
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.util.Properties

/**
 * The Trino engine. Connections are read-only, and a password is accepted only over TLS.
 * Index candidates are weighed with plain `EXPLAIN`.
 */
class TrinoEngine(
    private val driverProvider: DriverProvider = DriverProvider.default,
) : JdbcMetadataReader() {

    override val engineInfo = EngineInfo(
        id = DatabaseEngine.TRINO,
        title = "Trino",
        1,
        serverVersions = "400 and later, Starburst",
        defaultPort = 8080,
        fields = listOf(
            EngineField("host", "Host", true, placeholder = "localhost"),
            EngineField("port", "Port", placeholder = "8080, or 443 with TLS"),
            EngineField("database", "Catalog", true, placeholder = "hive"),
            EngineField("user", "User", true, placeholder = "analyst"),
            EngineField("password", "Password (with TLS)"),
            EngineField("tls", "TLS"),
        ),
        capabilities = listOf("browse", "query"),
        driver = DatabaseDriver.TRINO,
    )

    /**
     * Table types passed to metadata listings, so views and materialized views are listed
     * alongside tables.
     */
    override val tableTypeFilter: Array<String> = arrayOf("TABLE", "VIEW", "MATERIALIZED VIEW")
    override val requiresDatabase: Boolean = true

    /**
     * This engine serves as the planner's dialect, and the plan is read from the first column.
     */
    override fun createPlanner(connection: Connection): EnginePlanner = ExplainPlanner(this)

    override fun buildProfile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        updatedAt: Long,
    ): ConnectionProfile {
        if (request.writes) ConnectionValidator.fail("Trino connections are read-only here: most of its connectors cannot roll a change back.")
        val tls = ConnectionValidator.parseTls(request)
        // An empty password counts as none; with TLS disabled, any non-empty password is refused.
        if (tls == Tls.DISABLE && !request.password.isNullOrEmpty()) {
            ConnectionValidator.fail("Trino takes a password only over TLS: turn TLS on, or leave the password empty.")
        }
        // Without an explicit port, TLS connects to 443.
        val port = request.port ?: if (tls == Tls.DISABLE) engineInfo.defaultPort else 443
        // The copied request carries the resolved port, so with TLS off and no port given it is
        // the engine default, 8080.
        return super.buildProfile(
            id = id,
            name = name,
            request = request.copy(port = port),
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
    }

    override fun openConnection(
        target: ConnectionTarget,
        writable: Boolean,
        timeoutSeconds: Int,
    ): Connection {
        val profile = target.profile
        val properties = Properties().apply {
            setProperty("user", profile.user)
            setProperty("source", "wtfcode")
            if (profile.tls != Tls.DISABLE) {
                // The password is sent only over TLS.
                setProperty("SSL", "true")
                // Only VERIFY checks the server certificate fully; every other TLS mode turns
                // verification off.
                setProperty("SSLVerification", if (profile.tls == Tls.VERIFY) "FULL" else "NONE")
                target.password?.let { setProperty("password", it) }
            }
        }
        // The port falls back to the default once more in case the stored profile has none.
        return driverProvider.connect(
            DatabaseDriver.TRINO,
            "jdbc:trino://${LocalHostChecker.formatHost(profile.host)}:${profile.port ?: engineInfo.defaultPort}/${profile.database}",
            properties,
        ).apply { isReadOnly = true }
    }

    /**
     * null leaves the encryption status unreported.
     */
    override fun isEncrypted(connection: Connection): Boolean? = null

    /**
     * Lists the schemas of the connection's own catalog, sorted by name; null names and
     * information_schema are skipped.
     */
    override fun listSchemas(connection: Connection): List<String> =
        connection.metaData.getSchemas(connection.catalog, null).use { resultSet ->
            buildList {
                while (resultSet.next()) {
                    resultSet.getString("TABLE_SCHEM")
                        ?.takeIf { it != "information_schema" }
                        ?.let { add(it) }
                }
            }
        }.sorted()

    /**
     * Any failure while reading the schema gives null instead of an exception.
     */
    override fun getCurrentSchema(connection: Connection): String? = runCatching { connection.schema }.getOrNull()

    // Metadata is read under the connection's own catalog.
    override fun resolveCatalogAndSchema(metaData: DatabaseMetaData, schema: String): Pair<String, String> =
        metaData.connection.catalog to schema

    /**
     * Delegates to the two-argument overload with a double quote as the quote character.
     */
    override fun quoteIdentifier(identifier: String): String = quoteIdentifier(identifier, '"')

    // No foreign keys are read from Trino.
    override fun listForeignKeys(connection: Connection, schema: String, table: String) = emptyList<Reference>() to emptyList<Reference>()
}

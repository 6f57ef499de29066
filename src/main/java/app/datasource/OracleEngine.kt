/*
 * Opens Oracle connections through the JDBC thin driver and answers the Oracle-specific metadata,
 * sampling and plan queries for the shared JDBC metadata reader. openConnection builds driver
 * properties and a URL from the connection profile. It hands back a connection with auto-commit
 * off and read-only set from the writable flag. The other methods run data-dictionary or session
 * queries on a connection the caller supplies. The encryption, schema and row-count lookups return
 * null instead of throwing when their query fails.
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

/** Oracle database support. */
class OracleEngine(
    private val driverProvider: DriverProvider = DriverProvider.default,
) : JdbcMetadataReader() {

    override val engineInfo = EngineInfo(
        id = DatabaseEngine.ORACLE,
        title = "Oracle",
        apiVersion = 1,
        serverVersions = "19c and later, Autonomous Database",
        defaultPort = 1521,
        fields = listOf(
            EngineField("host", "Host", required = true, placeholder = "localhost"),
            EngineField("port", "Port", placeholder = "1521, or 1522 with TLS"),
            EngineField("database", "Service name", required = true, placeholder = "FREEPDB1"),
            EngineField("user", "User", required = true, placeholder = "readonly"),
            EngineField("password", "Password"),
            EngineField("tls", "TLS"),
        ),
        capabilities = listOf("browse", "query", "write"),
        driver = DatabaseDriver.ORACLE,
    )

    override val tableTypeFilter: Array<String> = arrayOf("TABLE", "VIEW", "MATERIALIZED VIEW")

    override fun openConnection(target: ConnectionTarget, writable: Boolean, timeoutSeconds: Int): Connection {
        val profile = target.profile
        val props = Properties().apply {
            setProperty("user", profile.user)
            target.password?.let { setProperty("password", it) }
            // The driver takes this timeout in milliseconds.
            setProperty("oracle.net.CONNECT_TIMEOUT", (timeoutSeconds * 1000).toString())
            // Tags the session with our name in V$SESSION.
            setProperty("v\$session.program", "wtfcode")
            // Server DN matching is turned on only for Tls.VERIFY; other TLS modes leave the
            // driver's own setting.
            if (profile.tls == Tls.VERIFY) setProperty("oracle.net.ssl_server_dn_match", "true")
        }
        // TLS connections use the tcps protocol unless TLS is disabled.
        val scheme = if (profile.tls == Tls.DISABLE) "tcp" else "tcps"
        val host = LocalHostChecker.formatHost(profile.host)
        // With no port in the profile, 1521 is used whatever the TLS mode.
        val port = profile.port ?: engineInfo.defaultPort
        val url = "jdbc:oracle:thin:@$scheme://$host:$port/${profile.database}"
        return driverProvider.connect(DatabaseDriver.ORACLE, url, props).also {
            // With auto-commit off, writes take effect only after an explicit commit.
            it.autoCommit = false
            it.isReadOnly = !writable
        }
    }

    // Whether the session's network protocol is "tcps"; null means unknown, not unencrypted.
    override fun isEncrypted(conn: Connection): Boolean? = runCatching {
        // A failed query gives null, and so does a query that returns no row.
        conn.createStatement().use { st ->
            st.executeQuery("SELECT SYS_CONTEXT('USERENV', 'NETWORK_PROTOCOL') FROM dual").use { rs ->
                if (rs.next()) rs.getString(1).equals("tcps", ignoreCase = true) else null
            }
        }
    }.getOrNull()

    override fun listSchemas(conn: Connection): List<String> {
        conn.createStatement().use { st ->
            st.executeQuery(
                "SELECT username FROM all_users WHERE oracle_maintained = 'N' ORDER BY username",
            ).use { rs ->
                return buildList {
                    // Only accounts with oracle_maintained = 'N' are listed, sorted by name.
                    while (rs.next()) add(rs.getString(1))
                }
            }
        }
    }

    /**
     * Any failure reading the session schema gives null.
     */
    override fun getCurrentSchema(conn: Connection): String? = runCatching { conn.schema }.getOrNull()

    /**
     * No catalog is used, and the schema passes through unchanged.
     */
    override fun resolveCatalogAndSchema(meta: DatabaseMetaData, schema: String)
        = null to schema

    override fun quoteIdentifier(name: String) = quoteIdentifier(name, '"')

    /**
     * At most 100 rows are returned, using Oracle's FETCH FIRST syntax.
     */
    override fun buildSampleQuery(schema: String, table: String): String =
        "SELECT * FROM ${qualifiedName(schema, table)} FETCH FIRST 100 ROWS ONLY"

    override val requiresDatabase = true

    override fun runExplain(conn: Connection, sql: String, fetch: (String) -> List<List<String>>): List<List<String>> {
        // EXPLAIN PLAN must run first, since DBMS_XPLAN.DISPLAY reads the plan it stores. The
        // statement is closed before the fetch.
        conn.createStatement().use { it.execute("EXPLAIN PLAN FOR $sql") }
        return fetch("SELECT plan_table_output FROM TABLE(DBMS_XPLAN.DISPLAY())")
    }

    override fun getRowCount(conn: Connection, schema: String, table: String): Long? = runCatching {
        val sql = "SELECT num_rows FROM all_tables WHERE owner = ? AND table_name = ?"
        conn.prepareStatement(sql).use { stmt ->
            stmt.setString(1, schema)
            // Owner and table name are compared exactly, so their case must match the dictionary.
            stmt.setString(2, table)
            stmt.executeQuery().use { rs ->
                if (rs.next()) rs.getLong(1).takeIf { !rs.wasNull() } else null
            }
        }
    }.getOrNull()

    override fun createPlanner(conn: Connection): EnginePlanner = ExplainPlanner(this)

}

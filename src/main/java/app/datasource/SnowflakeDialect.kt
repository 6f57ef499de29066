/*
 * Describes the Snowflake connection form, turns a filled-in request into a stored profile, opens
 * JDBC sessions from that profile and reads schemas and row counts. buildProfile checks the
 * account, user, sign-in options and database, and stores the account bare with the sign-in
 * choices kept in the profile's options. openConnection later reads those same option keys back to
 * pick driver properties, and rebuilds the service URL from the bare account. So the option keys
 * written at profile time and read at connect time must stay in step.
 */
package app.datasource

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
 * Connections go through driverProvider, so another provider can be passed in; otherwise the
 * default provider is used.
 */
internal class SnowflakeDialect(
    private val driverProvider: DriverProvider = DriverProvider.default,
) : JdbcMetadataReader() {
    /**
     * The field ids are the keys that buildProfile and openConnection read back from the options:
     * "authenticator", "privateKeyFile", "warehouse" and "role". The "host" field is labelled
     * Account because it holds the account identifier, not a network host.
     */
    override val engineInfo =
        EngineInfo(
            id = DatabaseEngine.SNOWFLAKE,
            title = "Snowflake",
            apiVersion = 1,
            serverVersions = "Snowflake (current)",
            defaultPort = 443,
            fields =
                listOf(
                    EngineField("host", "Account", required = true, placeholder = "myorg-myaccount"),
                    EngineField("authenticator", "Sign in with", option = true, choices = listOf("password", "browser", "keypair")),
                    EngineField("user", "User", required = true, placeholder = "ANALYST"),
                    EngineField("password", "Password (a key's passphrase)"),
                    EngineField("privateKeyFile", "Private key file", placeholder = "~/.ssh/snowflake_rsa_key.p8", option = true),
                    EngineField("database", "Database", placeholder = "ANALYTICS"),
                    EngineField("warehouse", "Warehouse", placeholder = "COMPUTE_WH", option = true),
                    EngineField("role", "Role", placeholder = "ANALYST", option = true),
                ),
            capabilities = listOf("browse", "query", "write"),
            driver = DatabaseDriver.SNOWFLAKE,
        )

    /**
     * Materialized views are listed alongside tables and views.
     */
    override val tableTypeFilter = arrayOf("TABLE", "VIEW", "MATERIALIZED VIEW")

    override fun createPlanner(connection: Connection): EnginePlanner = ExplainPlanner(this)

    override fun buildProfile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        updatedAt: Long,
    ): ConnectionProfile {
        // Fails on an account that does not match the pattern. The account is kept without the
        // domain, so openConnection can append the domain exactly once.
        val host = normalizeAccount(request.host)
        val user = request.user.trim().also { if (it.isEmpty()) ConnectionValidator.fail("Give the user to sign in as.") }
        val fields = ConnectionValidator.resolveOptions(request, engineInfo.fields)
        // Checked after resolveOptions, so it tests the resolved options. A key pair sign-in
        // without a key file is refused here rather than failing at connect time.
        if (fields["authenticator"] == "keypair" && fields["privateKeyFile"] == null) {
            ConnectionValidator.fail("Give the private key file to sign in with.")
        }
        // An empty database is allowed, and openConnection then sets no "db" property;
        // "ANALYTICS/PUBLIC" is refused.
        val database = request.database.trim().also { database ->
            // The account already picks the service URL; a path or query here cannot mean a database.
            if (database.any { it == '/' || it == '?' || it == '#' }) {
                ConnectionValidator.fail("\"$database\" is not a database name.")
            }
        }
        // The port is fixed at 443 and TLS at VERIFY, whatever the request holds.
        return ConnectionProfile(
            id = id,
            name = name,
            engine = engineInfo.id,
            host = host,
            port = 443,
            database = database,
            user = user,
            tls = Tls.VERIFY,
            writes = request.writes,
            options = fields,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
    }

    /**
     * Database "ANALYTICS" with host "myorg-myaccount.snowflakecomputing.com" gives "ANALYTICS @
     * myorg-myaccount"; empty parts are dropped, so a host alone gives "myorg-myaccount".
     */
    override fun buildLabel(request: ConnectionRequest): String =
        listOf(
            request.database.trim(),
            request.host.trim().removeSuffix(".snowflakecomputing.com"),
        ).filter { it.isNotEmpty() }.joinToString(" @ ")

    override fun openConnection(target: ConnectionTarget, writable: Boolean, timeoutSeconds: Int): Connection {
        val profile = target.profile
        val props =
            Properties().apply {
                setProperty("user", profile.user)
                setProperty("loginTimeout", timeoutSeconds.toString())
                // Asks the driver for results in JSON rather than its default result format.
                setProperty("JDBC_QUERY_RESULT_FORMAT", "JSON")
                if (profile.database.isNotBlank()) setProperty("db", profile.database)
                profile.options["warehouse"]?.let { setProperty("warehouse", it) }
                profile.options["role"]?.let { setProperty("role", it) }
                // A profile with no authenticator, or one with an unknown value, takes the
                // password branch.
                when (profile.options["authenticator"] ?: "password") {
                    // Opens a browser to sign in; the credential is cached.
                    "browser" -> {
                        setProperty("authenticator", "externalbrowser")
                        setProperty("CLIENT_STORE_TEMPORARY_CREDENTIAL", "true")
                    }
                    // The Password field holds the private key's passphrase.
                    "keypair" -> {
                        setProperty("authenticator", "snowflake_jwt")
                        // With user.home "/home/a", "~/.ssh/k.p8" becomes "/home/a/.ssh/k.p8".
                        // "~other/x" is left unchanged, because the ~ must be followed by / or the
                        // end. escapeReplacement keeps any $ or \ in the home path literal.
                        profile.options["privateKeyFile"]?.let {
                            // A leading ~ stands for the user's home directory.
                            setProperty("private_key_file", Regex("^~(?=/|$)").replaceFirst(it, Regex.escapeReplacement(System.getProperty("user.home"))))
                        }
                        // The passphrase is set only when a password was given.
                        target.password?.let { setProperty("private_key_file_pwd", it) }
                    }
                    else -> target.password?.let { setProperty("password", it) }
                }
            }
        return driverProvider.connect(DatabaseDriver.SNOWFLAKE, "jdbc:snowflake://${profile.host}.snowflakecomputing.com:443/", props)
            // Statements run in an explicit transaction.
            .apply { autoCommit = false }
    }

    override fun describeVersion(connection: Connection): String = "Snowflake ${connection.metaData.databaseProductVersion}"

    // Snowflake is reached over TLS only.
    override fun isEncrypted(connection: Connection): Boolean? = true

    /**
     * Schemas are read only from the connection's current catalog.
     */
    override fun listSchemas(connection: Connection) =
        connection.metaData.getSchemas(connection.catalog, null).use { rs ->
            val schemas = ArrayList<String>()
            while (rs.next()) {
                // Rows with a null name are skipped, INFORMATION_SCHEMA is hidden, and the rest
                // are returned sorted.
                rs.getString("TABLE_SCHEM")?.let { if (it != "INFORMATION_SCHEMA") schemas.add(it) }
            }
            schemas.sorted()
        }

    // Null rather than a failure when the driver cannot tell the schema.
    override fun getCurrentSchema(connection: Connection): String? = runCatching { connection.schema }.getOrNull()

    // The connection's catalog is the database the schema lives in.
    override fun resolveCatalogAndSchema(
        metaData: DatabaseMetaData,
        schema: String,
    ): Pair<String, String> = metaData.connection.catalog to schema

    /**
     * Passes the double quote as the quote character to the two-argument quoteIdentifier.
     */
    override fun quoteIdentifier(identifier: String): String = quoteIdentifier(identifier, '"')

    // The catalog's row count; null when it cannot be read.
    override fun getRowCount(
        connection: Connection,
        schema: String,
        table: String,
    ): Long? =
        runCatching {
            // Schema and table are bound as parameters rather than spliced into the SQL, and are
            // looked up in the current database's information_schema.
            connection.prepareStatement(
                "SELECT row_count FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
            ).use { ps ->
                ps.setString(1, schema)
                ps.setString(2, table)
                // getLong returns 0 for SQL NULL, so wasNull tells a NULL row_count apart and
                // returns null; no row also gives null.
                ps.executeQuery().use { if (it.next()) it.getLong(1).takeUnless { _ -> it.wasNull() } else null }
            }
        }.getOrNull()

    // Accepts the bare account identifier or a pasted service URL.
    private fun normalizeAccount(host: String): String {
        val account =
            host
                .trim()
                .removePrefix("https://")
                .removeSuffix("/")
                .removeSuffix(".snowflakecomputing.com")
        if (!ACCOUNT_PATTERN.matches(account)) {
            ConnectionValidator.fail("Give the Snowflake account identifier, such as myorg-myaccount.")
        }
        return account
    }

    companion object {
        /**
         * Allows 1 to 255 characters: a letter or digit first, then letters, digits, "_", "." or
         * "-".
         */
        private val ACCOUNT_PATTERN = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,254}$")
    }
}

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
 * BigQuery (GoogleSQL) through the BigQuery JDBC driver. Connections are read-only.
 */
class BigQueryEngine(private val driverProvider: DriverProvider = DriverProvider.default) :
    JdbcMetadataReader() {
    override val engineInfo: EngineInfo =
        EngineInfo(
            id = DatabaseEngine.BIGQUERY,
            title = "BigQuery",
            apiVersion = 1,
            serverVersions = "BigQuery (current), GoogleSQL",
            defaultPort = null,
            fields =
                listOf(
                    EngineField(
                        id = "project",
                        label = "Project",
                        required = true,
                        placeholder = "my-project",
                        option = true,
                    ),
                    EngineField(
                        id = "database",
                        label = "Default dataset",
                        placeholder = "analytics",
                    ),
                    EngineField(
                        id = "location",
                        label = "Location",
                        placeholder = "US",
                        option = true,
                    ),
                    EngineField(
                        id = "keyFile",
                        label = "Service account key file (empty: your gcloud sign-in)",
                        placeholder = "~/keys/reader.json",
                        option = true,
                    ),
                    EngineField(
                        id = "maximumBytesBilled",
                        label = "Most bytes a query may bill",
                        placeholder = "10000000000",
                        option = true,
                    ),
                ),
            capabilities = listOf("browse", "query"),
            driver = DatabaseDriver.BIGQUERY,
        )
    /**
     * These types are handed to table listing, and the same array is returned on every call.
     */
    private val tableTypes = arrayOf("TABLE", "VIEW", "MATERIALIZED VIEW", "EXTERNAL", "SNAPSHOT")
    override val tableTypeFilter: Array<String> get() = tableTypes

    override fun buildProfile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        updatedAt: Long,
    ): ConnectionProfile {
        // Writable requests are rejected before any option is read, and the profile below always
        // stores writes = false.
        if (request.writes) {
            ConnectionValidator.fail("BigQuery connections are read-only here: a change cannot be rolled back.")
        }
        val options = ConnectionValidator.resolveOptions(request, engineInfo.fields)
        val project = options["project"].orEmpty()
        // The id is 6 to 30 characters: a lowercase letter, then lowercase letters, digits or
        // hyphens, ending in a letter or digit. An optional prefix of lowercase letters, digits,
        // dots and hyphens ending in ":" is also accepted, as in "example.com:my-project".
        if (!project.matches(PROJECT_ID)) {
            ConnectionValidator.fail("\"$project\" is not a Google Cloud project id, such as my-project.")
        }
        // Checked only when the option is set: "10000000000" passes, while "0", "-5" and "10GB"
        // fail.
        options["maximumBytesBilled"]?.let { raw ->
            val billed = raw.toLongOrNull()
            if (billed == null || billed <= 0L) ConnectionValidator.fail("The most bytes a query may bill is a whole number of bytes.")
        }
        val dataset = request.database.trim()
        // An empty dataset is allowed; it then sets no default dataset and is left out of the
        // connection label.
        if (dataset.isNotEmpty() && !dataset.matches(DATASET)) {
            ConnectionValidator.fail("\"$dataset\" is not a dataset name.")
        }
        return ConnectionProfile(
            id = id,
            name = name,
            engine = engineInfo.id,
            host = "",
            port = null,
            database = dataset,
            user = "",
            tls = Tls.VERIFY,
            writes = false,
            createdAt = createdAt,
            updatedAt = updatedAt,
            options = options,
        )
    }

    // Dataset then project, joined by " @ ", skipping empty parts.
    override fun buildLabel(request: ConnectionRequest): String {
        val project = request.options["project"].orEmpty().trim()
        // Dataset "analytics" in project "my-project" gives "analytics @ my-project"; with neither
        // set the label is "BigQuery".
        return listOf(request.database.trim(), project).filter { it.isNotEmpty() }.joinToString(" @ ").ifEmpty { "BigQuery" }
    }

    override fun openConnection(
        target: ConnectionTarget,
        writable: Boolean,
        timeoutSeconds: Int,
    ): Connection {
        // The key path rewrite below expands only a bare "~" or a "~/" prefix; a path such as
        // "~name/key.json" is passed on unchanged.
        val profile = target.profile
        // Expand a leading `~` to the user's home directory.
        val keyFile =
            profile.options["keyFile"]?.replaceFirst(Regex("^~(?=/|$)"), Regex.escapeReplacement(System.getProperty("user.home")))
        val props =
            Properties().apply {
                // The driver takes milliseconds, so a 30-second timeout becomes 30000.
                setProperty("HttpConnectTimeout", (timeoutSeconds * 1000).toString())
                if (profile.database.isNotBlank()) setProperty("DefaultDataset", profile.database)
                profile.options["location"]?.let { setProperty("Location", it) }
                profile.options["maximumBytesBilled"]?.let { setProperty("MaximumBytesBilled", it) }
                // A key file signs as that service account; without one the gcloud sign-in is used.
                if (keyFile != null) {
                    setProperty("OAuthPvtKeyPath", keyFile)
                }
            }
        // OAuthType 0 reads the key file named above; 3 uses the local gcloud sign-in.
        val oauthType = if (keyFile != null) 0 else 3
        return driverProvider.connect(
            DatabaseDriver.BIGQUERY,
            "jdbc:bigquery://https://www.googleapis.com/bigquery/v2:443;" +
                "ProjectId=${profile.options["project"]};OAuthType=$oauthType",
            props,
        )
    }

    /**
     * The version is fixed text, so no query is sent.
     */
    override fun describeVersion(connection: Connection): String = "BigQuery"

    override fun isEncrypted(connection: Connection): Boolean = true

    override fun listSchemas(connection: Connection): List<String> =
        buildList {
            // Datasets are read as schemas of the connection's current catalog and returned sorted
            // by name.
            connection.metaData.getSchemas(connection.catalog, null).use { rs ->
                while (rs.next()) add(rs.getString("TABLE_SCHEM"))
            }
        }.sorted()

    /**
     * If reading the schema throws, this reports no current schema instead of failing.
     */
    override fun getCurrentSchema(connection: Connection): String? = runCatching { connection.schema }.getOrNull()

    override fun resolveCatalogAndSchema(
        metaData: DatabaseMetaData,
        schema: String,
    ): Pair<String?, String?> = metaData.connection.catalog to schema

    // Identifiers are quoted in backticks.
    override fun quoteIdentifier(identifier: String): String = quoteIdentifier(identifier, '`')

    /**
     * Backticks are stripped from both parts and the dotted name is wrapped in one pair: schema
     * "sales" and table "orders" give `sales.orders`.
     */
    override fun qualifiedName(schema: String, table: String): String =
        "`${schema.replace("`",
            "")}.${table.replace("`",
            "")}`"

    /**
     * No plan is produced: transform is never called and the result is always empty.
     */
    override fun runExplain(
        connection: Connection,
        sql: String,
        transform: (String) -> List<List<String>>,
    ): List<List<String>> = emptyList()

    /**
     * Both the outgoing and incoming lists are always empty.
     */
    override fun listForeignKeys(
        connection: Connection,
        schema: String,
        table: String,
    ): Pair<List<Reference>, List<Reference>> = emptyList<Reference>() to emptyList()

    override fun createPlanner(connection: Connection): EnginePlanner = ExplainPlanner(this)

    private companion object {
        val PROJECT_ID = Regex("^([a-z0-9.-]+:)?[a-z][a-z0-9-]{4,28}[a-z0-9]$")
        val DATASET = Regex("^[A-Za-z0-9_]{1,1024}$")
    }
}

/*
 * Connects to a DuckDB file, or to an in-memory database, and answers the metadata reader's
 * questions about schemas, tables, row counts and versions. A request first goes through
 * buildProfile, which checks the AWS profile and region options before they are stored.
 * openConnection later reads those stored options back, opens the JDBC connection and runs the
 * temporary S3 secret that buildSecretStatement builds from them. Schema and row-count lookups
 * query information_schema and duckdb_tables() for the current database.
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
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.SQLException
import java.util.Properties

/**
 * Reads what DuckDB can reach, including S3, Iceberg and Delta through its extensions.
 *
 * The file path is optional. Leaving it empty opens an in-memory database.
 */
class DuckDbEngine(
  private val driverProvider: DriverProvider = DriverProvider.default,
  // Where DuckDB keeps its extensions; null leaves DuckDB's own default.
  private val extensionDir: Path? = null,
) : JdbcMetadataReader() {

  /**
   * Only database is a plain field; awsProfile and region are marked as options, and they are the
   * two keys that buildProfile validates and buildSecretStatement reads.
   */
  override val engineInfo =
    EngineInfo(
      id = DatabaseEngine.DUCKDB,
      title = "DuckDB",
      apiVersion = 1,
      serverVersions = "1.1 and later files; S3, Iceberg and Delta through its extensions",
      null,
      fields =
        listOf(
          EngineField(
            "database",
            "File (empty: in memory, to read files and S3)",
            placeholder = "data/warehouse.duckdb",
          ),
          EngineField(
            "awsProfile",
            "AWS profile for S3",
            placeholder = "default",
            option = true,
          ),
          EngineField("region", "S3 region", placeholder = "us-east-1", option = true),
        ),
      capabilities = listOf("browse", "query", "write"),
      driver = DatabaseDriver.DUCKDB,
    )

  /**
   * Returned by tableTypeFilter; it lists both BASE TABLE, as information_schema spells it, and
   * plain TABLE, alongside VIEW.
   */
  private val tableTypes = arrayOf("BASE TABLE", "VIEW", "TABLE")

  // DuckDB's EXPLAIN answers (explain_key, explain_value); the plan text is the second column.
  override fun createPlanner(connection: Connection): EnginePlanner = ExplainPlanner(this, 2)

  override fun buildProfile(
    id: String,
    name: String,
    request: ConnectionRequest,
    createdAt: Long,
    updatedAt: Long,
  ): ConnectionProfile {
    // The resolved map is stored on the profile as it is, so whatever passes the two checks below
    // is what openConnection later splices into SQL.
    val options = ConnectionValidator.resolveOptions(request, engineInfo.fields)
    // These end up inside a CREATE SECRET statement that is assembled by concatenation,
    // so they are checked before they are allowed to reach it.
    options["awsProfile"]?.let {
      // The pattern admits no quote or space, so a matching value cannot close the quoted PROFILE
      // literal; a value that fails stops the profile from being built.
      if (!awsProfilePattern.matches(it)) {
        ConnectionValidator.fail("\"$it\" is not an AWS profile name.")
      }
    }
    options["region"]?.let {
      // For example, us-east-1 matches as two letters, the group -east and the digit suffix -1,
      // while US-EAST-1 fails because only lowercase letters are accepted.
      if (!regionPattern.matches(it)) {
        ConnectionValidator.fail("\"$it\" is not an AWS region, such as us-east-1.")
      }
    }
    // Host and user are left empty and TLS is disabled; only the trimmed database text and the
    // options locate the data.
    return ConnectionProfile(
      id = id,
      name = name,
      engine = engineInfo.id,
      host = "",
      null,
      database = request.database.trim(),
      user = "",
      tls = Tls.DISABLE,
      writes = request.writes,
      createdAt = createdAt,
      updatedAt = updatedAt,
      options = options,
    )
  }

  override fun buildLabel(request: ConnectionRequest): String {
    // Shows the file name rather than the full path.
    val file = request.database.trim().substringAfterLast('/')
    // For data/warehouse.duckdb the label is warehouse.duckdb, and an empty database gives the
    // in-memory label; only '/' counts as a separator.
    return if (file.isEmpty()) "DuckDB (in memory)" else file
  }

  override fun openConnection(
    target: ConnectionTarget,
    writable: Boolean,
    timeout: Int,
  ): Connection {
    val path = target.file
    // A named path must already be a regular file; otherwise the call fails with SQLState 08001, a
    // connection-establishment error, and the driver is never called.
    if (path != null && !Files.isRegularFile(path)) {
      throw SQLException("There is no file at $path.", "08001")
    }

    val props = Properties()
    // An in-memory database is never flagged read-only.
    if (path != null && !writable) props.setProperty("duckdb.read_only", "true")
    extensionDir?.let { props.setProperty("extension_directory", it.toString()) }
    // Lets DuckDB install and load the extensions a query names.
    props.setProperty("autoinstall_known_extensions", "true")
    props.setProperty("autoload_known_extensions", "true")

    // A null path leaves the URL as jdbc:duckdb: with nothing after it, which opens the in-memory
    // database.
    val jdbcUrl = "jdbc:duckdb:${path ?: ""}"
    val connection = driverProvider.connect(DatabaseDriver.DUCKDB, jdbcUrl, props)
    // If the secret or the autocommit change throws SQLException, the connection is closed before
    // rethrowing, so the caller is never handed a half-configured connection.
    try {
      val secret = buildSecretStatement(target.profile.options)
      if (secret != null) {
        connection.createStatement().use { it.execute(secret) }
      }
      // Autocommit is turned off only after the secret is in place, so the caller's own statements
      // then wait for an explicit commit.
      connection.autoCommit = false
      return connection
    } catch (e: SQLException) {
      connection.close()
      throw e
    }
  }

  /**
   * Builds the temporary S3 secret for the profile's AWS options, or null when neither
   * a profile nor a region is set.
   */
  fun buildSecretStatement(options: Map<String, String>): String? {
    val awsProfile = options["awsProfile"]
    val region = options["region"]
    // With awsProfile dev and no region, the body is TYPE s3, PROVIDER credential_chain, PROFILE
    // 'dev'; adding region us-east-1 appends REGION 'us-east-1'. OR REPLACE lets the statement run
    // again on the same connection.
    if (awsProfile == null && region == null) return null
    return buildString {
      append("CREATE OR REPLACE TEMPORARY SECRET ")
      append("wtfcode_s3 (")
      append(
        listOfNotNull(
            "TYPE s3",
            "PROVIDER credential_chain",
            awsProfile?.let { "PROFILE '$it'" },
            region?.let { "REGION '$it'" },
          )
          .joinToString(", "),
      )
      append(")")
    }
  }

  override fun describeVersion(connection: Connection) =
    "DuckDB ${connection.metaData.databaseProductVersion}"

  override fun isEncrypted(connection: Connection): Boolean? = null

  override fun listSchemas(connection: Connection): List<String> =
    connection
      .prepareStatement(
        "SELECT schema_name FROM information_schema.schemata " +
          "WHERE catalog_name = current_database() ORDER BY schema_name",
      )
      .use { statement ->
        statement.executeQuery().use { rs ->
          buildList {
            while (rs.next()) {
              // Schemas listed in systemSchemas are skipped, so callers see only the user schemas
              // of the current database, in name order.
              rs.getString(1).takeIf { it !in systemSchemas }?.let(::add)
            }
          }
        }
      }

  override fun getCurrentSchema(connection: Connection): String? =
    connection.createStatement().use { statement ->
      statement.executeQuery("SELECT current_schema()").use { rs -> if (rs.next()) rs.getString(1) else null }
    }

  /**
   * The catalog comes from the connection itself, so metadata lookups stay in the database the
   * connection currently uses.
   */
  override fun resolveCatalogAndSchema(metaData: DatabaseMetaData, schema: String): Pair<String?, String?> =
    metaData.connection.catalog to schema

  override fun quoteIdentifier(identifier: String) =
    quoteIdentifier(identifier, '"')

  override fun getRowCount(
    connection: Connection,
    schema: String,
    table: String,
  ): Long? =
    runCatching {
        // Any failure becomes null through runCatching, and so do a SQL NULL estimate and a
        // missing row. The value is DuckDB's estimated_size, not an exact count.
        connection
          .prepareStatement(
            "SELECT estimated_size FROM duckdb_tables() WHERE database_name = current_database() AND schema_name = ? AND table_name = ?",
          )
          .use { statement ->
            statement.setString(1, schema)
            statement.setString(2, table)
            statement.executeQuery().use { rs ->
              if (rs.next()) rs.getLong(1).takeUnless { rs.wasNull() } else null
            }
          }
      }
      .getOrNull()

  override val tableTypeFilter get() = tableTypes

  companion object {
    private val systemSchemas = setOf("information_schema", "pg_catalog")

    // Restricts the values that are spliced into the CREATE SECRET statement.
    private val awsProfilePattern = Regex("^[A-Za-z0-9_.@+-]{1,64}$")

    private val regionPattern = Regex("^[a-z]{2}(-[a-z]+)+-\\d{1,2}$")
  }
}

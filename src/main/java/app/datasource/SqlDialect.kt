package app.datasource

import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.browse.IndexInfo
import com.altatix.datasource.browse.Reference
import com.altatix.datasource.browse.TableRef
import com.altatix.datasource.engine.ConnectionTarget
import java.sql.Connection
import java.sql.PreparedStatement

/** The SQL side of an engine: connecting, browsing, quoting and plans. */
interface SqlDialect : ConnectionBuilder {
    /** The index planner for a connection. */
    fun createPlanner(connection: Connection): EnginePlanner

    /** Whether the engine's string literals take backslash escapes; a dialect says so by overriding this. */
    fun backslashEscapes(): Boolean = false

    /** The engine's session built from stored parameters. */
    fun openConnection(
        target: ConnectionTarget,
        writable: Boolean,
        timeoutSeconds: Int,
    ): Connection

    /** The engine name and version as one line. */
    fun describeVersion(connection: Connection): String {
        val metadata = connection.metaData
        // Both parts come straight from driver metadata. For example, product name "X" and version
        // "1.2" give "X 1.2", and a null part prints as "null".
        return "${metadata.databaseProductName} ${metadata.databaseProductVersion}"
    }

    /** Whether this session is encrypted, or null when that can't be told. */
    fun isEncrypted(connection: Connection): Boolean?

    /** Schemas to offer in the pickers. */
    fun listSchemas(connection: Connection): List<String>

    /** The session's schema, if known. */
    fun getCurrentSchema(connection: Connection): String?

    /** One schema's tables and views. */
    fun listTables(
        connection: Connection,
        schema: String,
    ): List<TableRef>

    /** One table's columns. */
    fun listColumns(
        connection: Connection,
        schema: String,
        table: String,
    ): List<ColumnInfo>

    /** One table's indexes; none by default. */
    fun listIndexes(connection: Connection, schema: String, table: String): List<IndexInfo> = emptyList()

    /** What the table references, and what references the table. Empty by default. */
    fun listForeignKeys(
        connection: Connection,
        schema: String,
        table: String,
    ): Pair<List<Reference>, List<Reference>> = emptyList<Reference>() to emptyList()

    /** The rows a table holds without scanning it, or null when unknown. */
    fun getRowCount(
        connection: Connection,
        schema: String,
        table: String,
    ): Long? = null

    /** Every schema column keyed by table name. */
    fun mapColumnsByTable(
        connection: Connection,
        schema: String,
    ): Map<String, List<ColumnInfo>>

    /** The identifier in the engine's own quotes. */
    fun quoteIdentifier(identifier: String): String

    /** An EXPLAIN for [sql] without running [sql]'s statement. */
    fun buildExplain(sql: String): String = "EXPLAIN $sql"

    /** Runs [buildExplain] for [sql] through [execute]. */
    fun runExplain(
        connection: Connection,
        sql: String,
        execute: (String) -> List<List<String>>,
    ): List<List<String>> = execute(buildExplain(sql))

    /** A schema-qualified table reference with the engine's own quoting. */
    fun qualifiedName(
        schema: String,
        table: String,
    ): String = "${quoteIdentifier(schema)}.${quoteIdentifier(table)}"

    /** A query for a table's first rows. */
    fun buildSampleQuery(
        schema: String,
        table: String,
    ): String = "SELECT * FROM ${qualifiedName(schema, table)} LIMIT 100"

    /** Binds one value to a statement parameter. */
    fun bindParameter(
        statement: PreparedStatement,
        index: Int,
        value: String?,
    )
}

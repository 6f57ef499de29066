/*
 * Reads JDBC driver metadata to validate connection requests and to list the tables, columns,
 * indexes and foreign keys shown in a schema browser. Each listing first asks the subclass's
 * resolveCatalogAndSchema for the catalogue and schema filter, then queries DatabaseMetaData and
 * turns each result set into sorted or grouped values. listColumns reads primary and imported keys
 * into maps keyed by column name before reading the columns, so readColumnInfo can join them per
 * row. formatTypeName adds size and scale to type names. Names that JDBC treats as LIKE patterns
 * go through escapeSearchPattern first.
 */
package app.datasource

import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.browse.IndexInfo
import com.altatix.datasource.browse.Reference
import com.altatix.datasource.browse.TableRef
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/**
 * The shared behaviour for a JDBC-backed dialect. Subclasses supply which catalogue/schema a
 * tree-browse listing searches under, which table types count as browsable, and which system
 * tables to hide.
 */
abstract class JdbcMetadataReader : SqlDialect {

    /** Whether a database name is required for this engine. */
    protected open val requiresDatabase: Boolean get() = false

    /**
     * Checks the request in a fixed order, handing each problem to ConnectionValidator.fail: TLS
     * settings, then host, port, user, database name, and finally whether TLS must be verified. A
     * host over 255 characters, or one holding whitespace, '/' or '?', such as "db 1", is
     * rejected.
     */
    override fun buildProfile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        updatedAt: Long,
    ): ConnectionProfile {
        val tls = ConnectionValidator.parseTls(request)
        val host = ConnectionValidator.resolveHost(request)
        if (host.length > 255 || host.any { c -> c.isWhitespace() || c == '/' || c == '?' })
            ConnectionValidator.fail("\"$host\" is not a host name.")

        // The engine's own default port is passed in for resolvePort to use.
        val port = ConnectionValidator.resolvePort(request, engineInfo.defaultPort)
        val username = request.user.trim()
        if (username.isEmpty()) ConnectionValidator.fail("Give the user to sign in as.")

        // A trimmed empty name is accepted unless requiresDatabase is true. Names holding '/', '?'
        // or '#' are rejected either way.
        val databaseName = request.database.trim()
        if (requiresDatabase && databaseName.isEmpty()) ConnectionValidator.fail("Give the database to open.")
        if (databaseName.any { it == '/' || it == '?' || it == '#' }) {
            ConnectionValidator.fail("\"$databaseName\" is not a database name.")
        }
        // The last argument tells the check whether the request goes through a via route.
        ConnectionValidator.requireVerifiedTls(host, tls, request.via != null)

        return ConnectionProfile(
            id = id, name = name, engine = engineInfo.id, host = host, port = port,
            database = databaseName, user = username, tls = tls, writes = request.writes,
            createdAt = createdAt, updatedAt = updatedAt,
        )
    }

    /**
     * Joins the non-empty parts: database "sales" on host "db1" gives "sales @ db1", and an empty
     * database gives just "db1".
     */
    override fun buildLabel(request: ConnectionRequest): String =
        listOf(request.database.trim(), ConnectionValidator.resolveHost(request))
            .filter { it.isNotEmpty() }
            .joinToString(" @ ")

    /** The catalogue and schema filter a tree-browse listing searches under. */
    protected abstract fun resolveCatalogAndSchema(meta: DatabaseMetaData, schema: String): Pair<String?, String?>

    /** The {@code TABLE_TYPE} values that count, e.g. only real tables or also views. */
    protected abstract val tableTypeFilter: Array<String>

    /** Hides internal tables the driver reports alongside the user's own. */
    protected open fun isExcludedTable(name: String): Boolean = false

    /**
     * Every table name in the schema matches "%". Rows that isExcludedTable accepts are dropped. A
     * TABLE_TYPE containing VIEW, such as "MATERIALIZED VIEW", counts as a view. The result is
     * sorted by name, ignoring case. The preview query is built from the schema argument as given,
     * not the resolved one.
     */
    override fun listTables(connection: Connection, schema: String): List<TableRef> {
        val meta = connection.metaData
        val (catalog, schemaPattern) = resolveCatalogAndSchema(meta, schema)
        val escapedSchemaPattern = schemaPattern?.let { escapeSearchPattern(meta, it) }
        return meta.getTables(catalog, escapedSchemaPattern, "%", tableTypeFilter).use { rs ->
            buildList {
                while (rs.next()) {
                    // A null TABLE_NAME from the driver throws NullPointerException here.
                    val tableName = rs.getString("TABLE_NAME")!!
                    if (isExcludedTable(tableName)) continue
                    val tableType = (rs.getString("TABLE_TYPE") ?: "").uppercase()
                    add(
                        TableRef(
                            name = tableName,
                            kind = if ("VIEW" in tableType) "view" else "table",
                            preview = buildSampleQuery(schema, tableName),
                        ),
                    )
                }
            }.sortedBy { it.name.lowercase() }
        }
    }

    override fun listColumns(connection: Connection, schema: String, table: String): List<ColumnInfo> {
        val meta = connection.metaData
        val (catalog, schemaPattern) = resolveCatalogAndSchema(meta, schema)
        val escapedSchemaPattern = schemaPattern?.let { escapeSearchPattern(meta, it) }
        // Maps each key column to its KEY_SEQ, its 1-based place within the primary key, which
        // becomes ColumnInfo.key.
        val primaryKeys = meta.getPrimaryKeys(catalog, schemaPattern, table).use { rs ->
            buildMap { while (rs.next()) put(rs.getString("COLUMN_NAME"), rs.getInt("KEY_SEQ")) }
        }
        val foreignKeys = meta.getImportedKeys(catalog, schemaPattern, table).use { rs ->
            buildMap {
                while (rs.next()) {
                    // The target reads as schema.table.column, with the catalogue used when the
                    // schema is null and null parts left out: "public", "orders", "id" gives
                    // "public.orders.id".
                    val referenced = listOfNotNull(
                        rs.getString("PKTABLE_SCHEM") ?: rs.getString("PKTABLE_CAT"),
                        rs.getString("PKTABLE_NAME"),
                        rs.getString("PKCOLUMN_NAME"),
                    ).joinToString(".")
                    // A column in more than one foreign key keeps only the target from its last
                    // row, because put overwrites.
                    put(rs.getString("FKCOLUMN_NAME"), referenced)
                }
            }
        }
        // The table name is a search pattern for getColumns, so it is escaped here. getPrimaryKeys
        // and getImportedKeys above take it and the schema as is.
        return meta.getColumns(catalog, escapedSchemaPattern, escapeSearchPattern(meta, table), "%").use { rs ->
            buildList { while (rs.next()) add(readColumnInfo(rs, primaryKeys, foreignKeys)) }
        }
    }

    override fun listIndexes(connection: Connection, schema: String, table: String): List<IndexInfo> {
        val meta = connection.metaData
        val (catalog, schemaPattern) = resolveCatalogAndSchema(meta, schema)
        // Primary key constraint names are used below to flag indexes as primary. Null names are
        // dropped.
        val primaryKeyNames = meta.getPrimaryKeys(catalog, schemaPattern, table).use { rs ->
            buildList { while (rs.next()) add(rs.getString("PK_NAME")) }.filterNotNull().toSet()
        }
        // Gathers (ORDINAL_POSITION, column) pairs per index, with indexes kept in first-seen
        // order. uniques keeps the NON_UNIQUE value from each index's last row.
        val byName = linkedMapOf<String, MutableList<Pair<Int, String>>>()
        val uniques = hashMapOf<String, Boolean>()
        // getIndexInfo takes the schema as is, not as a search pattern.
        meta.getIndexInfo(catalog, schemaPattern, table, false, true).use { rs ->
            while (rs.next()) {
                // getIndexInfo is asked for all indexes, not only unique ones, and may return
                // approximate data. Rows with no index name, such as table statistic rows, or with
                // no column are skipped.
                val name = rs.getString("INDEX_NAME") ?: continue
                val column = rs.getString("COLUMN_NAME") ?: continue
                byName.getOrPut(name) { mutableListOf() }
                    .add(rs.getInt("ORDINAL_POSITION") to column)
                uniques[name] = !rs.getBoolean("NON_UNIQUE")
            }
        }
        // Orders each index's columns by ordinal position. An index counts as primary if its name
        // is a primary key constraint name or equals "PRIMARY" in any case. Primary indexes sort
        // first, then the rest by case-sensitive name: "b_idx", "PRIMARY", "a_idx" become PRIMARY,
        // a_idx, b_idx.
        return byName.map { (name, cols) ->
            val ordinal = Comparator<Pair<Int, String>> { a, b -> a.first.compareTo(b.first) }
            IndexInfo(
                name = name,
                columns = cols.sortedWith(ordinal).map { it.second },
                unique = uniques[name] == true,
                primary = name in primaryKeyNames || name.equals("PRIMARY", ignoreCase = true),
            )
        }.sortedWith(Comparator<IndexInfo> { a, b ->
            if (a.primary != b.primary) b.primary.compareTo(a.primary)
            else a.name.compareTo(b.name)
        })
    }

    override fun listForeignKeys(
        connection: Connection, schema: String, table: String,
    ): Pair<List<Reference>, List<Reference>> {
        val meta = connection.metaData
        val (catalog, schemaPattern) = resolveCatalogAndSchema(meta, schema)
        // Turns each row into [constraint, fk table, fk column, pk table, pk column]. Rows are
        // then grouped by constraint, fk table and pk table, so a composite key becomes one
        // Reference with its column lists in row order. For example, fk_oi over order_id→id and
        // line→line gives [order_id, line] and [id, line].
        fun readSide(rs: ResultSet): List<Reference> = buildList {
            while (rs.next()) {
                val tableSchema = rs.getString("FKTABLE_SCHEM") ?: rs.getString("FKTABLE_CAT")
                val tblName = rs.getString("FKTABLE_NAME")
                val tblQualified = listOfNotNull(tableSchema, tblName).joinToString(".")

                val pkTblSchema = rs.getString("PKTABLE_SCHEM") ?: rs.getString("PKTABLE_CAT")
                val pkTblName = rs.getString("PKTABLE_NAME")
                val pkTblQualified = listOfNotNull(pkTblSchema, pkTblName).joinToString(".")

                // Group rows belonging to one composite constraint together.
                val constraintName = rs.getString("FK_NAME")
                    ?: "$tblQualified>$pkTblQualified"
                add(
                    arrayOf(
                        constraintName,
                        tblQualified,
                        rs.getString("FKCOLUMN_NAME"),
                        pkTblQualified,
                        rs.getString("PKCOLUMN_NAME")
                    )
                )
            }
        }.groupBy { it[0]!! + "|" + it[1]!! + "|" + it[3]!! }.map { (_, rows) ->
            Reference(rows[0][0], rows[0][1], rows.map { it[2] }, rows[0][3], rows.map { it[4] })
        }

        // Outbound holds keys this table declares. A failure here is thrown to the caller, unlike
        // the inbound read below.
        val outbound = meta.getImportedKeys(catalog, schemaPattern, table).use(::readSide)
        // A failure reading exported keys leaves the inbound side empty.
        val inbound = runCatching {
            meta.getExportedKeys(catalog, schemaPattern, table).use(::readSide)
        }.getOrDefault(emptyList())

        return outbound to inbound
    }

    /**
     * Reads every column in the schema in one getColumns call, grouped by table name in first-seen
     * order. It passes empty key maps, so key and references are always null here. Excluded tables
     * are skipped, and a null TABLE_NAME throws.
     */
    override fun mapColumnsByTable(connection: Connection, schema: String): Map<String, List<ColumnInfo>> {
        val meta = connection.metaData
        val (catalog, schemaPattern) = resolveCatalogAndSchema(meta, schema)
        val escapedSchemaPattern = schemaPattern?.let { escapeSearchPattern(meta, it) }
        val columnsByTable = linkedMapOf<String, List<ColumnInfo>>()
        val columns = meta.getColumns(catalog, escapedSchemaPattern, "%", "%")

        columns.use { rs ->
            while (rs.next()) {
                val table = rs.getString("TABLE_NAME")!!
                if (isExcludedTable(table)) continue
                val columnInfo = readColumnInfo(rs, emptyMap(), emptyMap())
                columnsByTable[table] = columnsByTable.getOrDefault(table, emptyList()) + columnInfo
            }
        }
        return columnsByTable
    }

    /** Binds a string, or a VARCHAR-typed null. */
    override fun bindParameter(statement: PreparedStatement, index: Int, value: String?) {
        if (value == null) statement.setNull(index, Types.VARCHAR)
        else statement.setString(index, value)
    }

    /** Escapes a name before passing it to a JDBC metadata search (LIKE pattern). */
    protected fun escapeSearchPattern(meta: DatabaseMetaData, pattern: String): String {
        // A null or empty escape string returns the name unchanged. The escape itself is doubled
        // first, so the escapes added before '_' and '%' are not doubled again. With "\",
        // "my_table" becomes "my\_table".
        val esc = meta.searchStringEscape ?: ""
        if (esc.isEmpty()) return pattern
        return pattern
            .replace(esc, esc + esc)
            .replace("_", esc + "_")
            .replace("%", esc + "%")
    }

    private fun readColumnInfo(
        rs: ResultSet,
        primaryKeys: Map<String, Int>,
        foreignKeys: Map<String, String>
    ): ColumnInfo {
        // getInt gives 0 for SQL NULL, so a missing size or scale reads as 0. nullable is false
        // only for NULLABLE 0 (columnNoNulls), so an unknown nullability counts as nullable.
        val columnName = rs.getString("COLUMN_NAME")!!
        val rawTypeName = rs.getString("TYPE_NAME") ?: ""
        val columnSize = rs.getInt("COLUMN_SIZE")
        val decimalDigits = rs.getInt("DECIMAL_DIGITS")

        val typeName = formatTypeName(rawTypeName, columnSize, decimalDigits)

        return ColumnInfo(
            name = columnName,
            type = typeName,
            nullable = rs.getInt("NULLABLE") != 0,
            key = primaryKeys[columnName],
            default = rs.getString("COLUMN_DEF"),
            references = foreignKeys[columnName],
        )
    }

    private fun formatTypeName(typeName: String, columnSize: Int, decimalDigits: Int): String {
        val lowerType = typeName.lowercase()
        // Sizes from 1 to 1073741822 are shown. VARCHAR size 255 gives "VARCHAR(255)", numeric 10
        // scale 2 gives "numeric(10,2)", and a size of 2147483647 leaves the name bare. Type names
        // are matched in lower case, but the driver's casing is kept in the output.
        val hasExpandedLength = columnSize > 0 && columnSize < 1073741823

        if (hasExpandedLength) {
            if (lowerType in variableLengthTypes) {
                return "$typeName($columnSize)"
            }
            if (lowerType in scaledNumericTypes && decimalDigits >= 0) {
                return "$typeName($columnSize,$decimalDigits)"
            }
        }
        return typeName
    }

    /** Wraps an identifier in quotes, doubling any quote character inside it. */
    protected fun quoteIdentifier(name: String, quote: Char): String {
        // With quote '"', the name a"b becomes "a""b".
        return quote + name.replace(quote.toString(), "$quote$quote") + quote
    }

    private companion object {
        /**
         * Entries are lower case because formatTypeName checks the lowered type name against them.
         */
        val variableLengthTypes = setOf(
            "varchar", "char", "bpchar", "character varying", "character", 
            "nvarchar", "nchar", "varbinary", "binary", "bit varying", "varbit"
        )

        val scaledNumericTypes = setOf("numeric", "decimal")
    }
}

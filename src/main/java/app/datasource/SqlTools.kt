/*
 * Gives a language-model agent a set of database tools bound to one resolved connection. Each is a
 * SourceTool whose handler reads its JSON arguments, works through the connection manager and
 * returns plain text. Every database call goes through withConnection, which turns engine and JDBC
 * errors into SourceException messages the model can act on. Each handler appends a line to notes,
 * and propose_sql copies those notes into the WrittenSql it stores in written. Statements pass
 * through parse before they are checked, sampled or proposed, and check_sql and propose_sql both
 * plan them through explainStatement.
 */
package app.datasource

import com.altatix.datasource.agent.WrittenSql
import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.connection.Resolved
import com.altatix.datasource.query.SqlCheck
import com.altatix.datasource.query.StatementKind
import core.ToolArgs
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.sql.Connection
import java.sql.SQLException
import java.util.concurrent.CopyOnWriteArrayList
import tools.jackson.databind.JsonNode

/**
 * The tools the agent works with on one connection: the database's tables and columns,
 * the values stored in them, checking a statement and proposing it.
 */
internal class SqlTools(
    private val connections: ConnectionManager,
    private val connection: Resolved,
    /** Whether the tools that read rows (`peek_values`, `run_read`) are offered. */
    private val includeData: Boolean,
) {
    /** The statement given by `propose_sql`, once it has been called. */
    @Volatile
    var written: WrittenSql? = null
        private set

    /** What each tool call did, in order. */
    val notes = CopyOnWriteArrayList<String>()

    /** The dialect of this connection. */
    private val dialect: SqlDialect = connection.sql

    /** Whether the profile allows writes; without it, `propose_sql` takes reads only. */
    private val writes: Boolean = connection.profile.writes

    /**
     * The full tool set. `peek_values` and `run_read` are only offered when the connection
     * may read rows.
     */
    fun tools(): List<SourceTool> {
        // Both data tools are built on every call, even when left out. listOfNotNull drops the
        // nulls, so the list holds five tools without includeData and seven with it.
        val reads = peekValues()
        val executes = runRead()
        return listOfNotNull(
            listTables(),
            describeTable(),
            findColumns(),
            checkSql(),
            if (includeData) reads else null,
            if (includeData) executes else null,
            proposeSql(),
        )
    }

    fun listTables(): SourceTool = SourceTool(
        name = "list_tables",
        description = "List tables and views by name, in one schema or all, optionally only " +
            "those whose names contain one of [words]. Paged, 300 names a page.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("schema", "A schema (MySQL: a database); leave out for all.")
            .addProperty(
                "words",
                JsonArraySchema.builder()
                    .items(JsonStringSchema())
                    .description("Parts of names to match, any of them.").build(),
            )
            .addIntegerProperty("page", "Page number, from 1.").build(),
        readOnly = true,
        idempotent = true,
    ) { input: JsonNode ->
        val schema = ToolArgs.optionalString(input, "schema")
        // Words are lowercased here and names below, so matching ignores case on both sides.
        val words = ToolArgs.stringList(input, "words").map { it.lowercase() }
        // A missing, zero or negative page reads as 1. A page past the last gives only the header
        // line.
        val page = maxOf(ToolArgs.optionalInt(input, "page") ?: 1, 1)
        // Each name has the form schema.table, and views end in " (view)". The filter below
        // matches against that whole string, so a word can hit the schema part or the view suffix.
        val all = withConnection { tablesIn(schema, it) }
        val matching = all.filter { name -> words.isEmpty() || words.any { name.lowercase().contains(it) } }
        // Ceiling division with at least one page. For example, 601 names give (601 + 299) / 300 =
        // 3 pages, and 0 names give 1.
        val pages = maxOf(1, (matching.size + 300 - 1) / 300)
        // Page 2 skips the first 300 names and shows the next 300.
        val shown = matching.drop((page - 1) * 300).take(300)
        notes.add("Listed ${matching.size} tables${if (words.isEmpty()) "" else " matching ${words.joinToString()}"}")
        buildString {
            appendLine("${matching.size} tables${if (words.isEmpty()) "" else " matching ${words.joinToString()}"}; page $page of $pages.")
            shown.forEach { appendLine(it) }
            // The hint appears only while a later page exists. trimEnd then removes the newline
            // left after the last name.
            if (page < pages) append("More on page ${page + 1}.")
        }.trimEnd()
    }

    private fun describeTable(): SourceTool = SourceTool(
        name = "describe_table",
        description = "A table's columns with types, primary key (PK), NOT NULL and what each " +
            "key column points to (→). Name it schema.table.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("table", "schema.table, or a table name when it is unique.")
            .required("table").build(),
        readOnly = true,
        idempotent = true,
    ) { input: JsonNode ->
        val (schema, table) = resolveTable(ToolArgs.string(input, "table"))
        // A schema.table argument is taken as given without checking that it exists. A missing
        // table therefore shows up here as an empty column list.
        val columns = withConnection { dialect.listColumns(it, schema, table) }
        if (columns.isEmpty()) {
            throw SourceException("$schema.$table has no columns this account can see.")
        }
        notes.add("Described $schema.$table")
        "$schema.$table: ${columns.size} columns.\n" + columns.joinToString("\n") { formatColumn(it) }
    }

    private fun findColumns(): SourceTool = SourceTool(
        name = "find_columns",
        description = "Find columns whose names contain any of [words], in every table: which " +
            "table holds an email, a status, a created time.",
        parameters = JsonObjectSchema.builder()
            .addProperty(
                "words",
                JsonArraySchema.builder().items(JsonStringSchema()).description("Parts of column names.").build(),
            )
            .required("words").build(),
        readOnly = true,
        idempotent = true,
    ) { input: JsonNode ->
        val words = ToolArgs.stringList(input, "words").map { it.lowercase() }
        // Without this check, an empty list would match nothing, because any over no words is
        // false.
        if (words.isEmpty()) throw SourceException("Give at least one word.")
        // Searches every schema the dialect lists, one schema's column map at a time.
        val found = withConnection { conn -> columnsNamed(words, conn) }
        notes.add("Found ${found.size} columns named like ${words.joinToString()}")
        if (found.isEmpty()) {
            "No column's name contains ${words.joinToString(" or ")}."
        } else {
            "${found.size} columns:\n" + found.joinToString("\n")
        }
    }

    private fun checkSql(): SourceTool = SourceTool(
        name = "check_sql",
        description = "Ask the database to plan a statement without running it: says whether " +
            "it is valid against the real schema (and its plan), or the database's error.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("sql", "One statement, values written as literals.")
            .required("sql").build(),
        readOnly = true,
        idempotent = true,
    ) { input: JsonNode ->
        val check = parse(ToolArgs.string(input, "sql"))
        // This is null only for schema changes, which gives the "cannot be planned" line below. A
        // database error throws instead.
        val plan = explainStatement(check)
        notes.add("Checked a ${check.verb}")
        buildString {
            // Any parser warning is appended to the validity line after "Note:".
            appendLine("Valid ${check.kind.id} statement (${check.verb}).${check.warning?.let { " Note: $it" } ?: ""}")
            if (plan != null) append("Plan:\n$plan") else append("A schema change cannot be planned; the parser read it.")
        }.trimEnd()
    }

    private fun peekValues(): SourceTool = SourceTool(
        name = "peek_values",
        description = "A column's most common values with their counts, to write a filter " +
            "with the values really stored ('paid', not 'PAID'). Up to 30 values.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("table", "schema.table")
            .addStringProperty("column", "The column.")
            .required("table", "column").build(),
        readOnly = true,
        idempotent = true,
    ) { input: JsonNode ->
        val (schema, table) = resolveTable(ToolArgs.string(input, "table"))
        val columnName = ToolArgs.string(input, "column")
        val column = withConnection { conn -> dialect.listColumns(conn, schema, table) }
            .firstOrNull { it.name.equals(columnName, ignoreCase = true) }
            ?: throw SourceException("$schema.$table has no column $columnName.")
        val qualified = dialect.qualifiedName(schema, table)
        val name = dialect.quoteIdentifier(column.name)
        // Fetching 31 rows, one more than are shown, tells whether more than 30 distinct values
        // exist. Rows come most frequent first.
        val values = withConnection { conn ->
            queryRows(conn, "SELECT $name, count(*) FROM $qualified GROUP BY $name ORDER BY count(*) DESC LIMIT 31", 31)
        }
        notes.add("Peeked at $schema.$table.${column.name}")
        val shown = values.take(30)
        buildString {
            // For example, 31 rows read give "More than 30 distinct values; the 30 most common",
            // and 12 rows give "12 distinct values".
            val distinctCount = if (values.size > 30) "More than 30 distinct values; the 30 most common" else "${values.size} distinct values"
            appendLine("$distinctCount of $schema.$table.${column.name}, with counts:")
            shown.forEach { row ->
                val value = row[0] ?: "NULL"
                appendLine("$value — ${row[1]}")
            }
        }.trimEnd()
    }

    private fun runRead(): SourceTool = SourceTool(
        name = "run_read",
        description = "Run a read and see its first 20 rows: to check a join or an answer's " +
            "shape before proposing it. Reads only.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("sql", "One read statement.")
            .required("sql").build(),
        readOnly = true,
        idempotent = true,
    ) { input: JsonNode ->
        val check = parse(ToolArgs.string(input, "sql"))
        // parse has already rejected invalid statements. This narrows them further to reads, so
        // writes and schema changes never run here.
        if (check.kind != StatementKind.READ) {
            throw SourceException("run_read runs reads only. Check a write with check_sql, then propose it.")
        }
        // The result is the column labels, at most 20 rows, and whether a 21st row existed.
        val (header, rows, truncated) = withConnection { readSample(check, it) }
        notes.add("Ran a read (${rows.size}${if (truncated) "+" else ""} rows)")
        buildString {
            // For example, 21 rows read print "20 or more rows; the first 20.", and 5 rows print
            // "5 rows.".
            appendLine("${rows.size}${if (truncated) " or more" else ""} rows${if (truncated) "; the first 20" else ""}.")
            appendLine(header.joinToString(" | "))
            rows.forEach { row ->
                appendLine(row.joinToString(" | ") { it ?: "NULL" })
            }
        }.trimEnd()
    }

    private fun proposeSql(): SourceTool = SourceTool(
        name = "propose_sql",
        description = "Give the person your statement: it goes into their editor, checked " +
            "against the database first. Call it once you are sure; it ends your turn.",
        parameters = JsonObjectSchema.builder()
            .addStringProperty("sql", "One statement, no trailing semicolon.")
            .addStringProperty("explanation", "One or two plain sentences: what it returns or changes, and any assumption.")
            .addProperty(
                "tables",
                JsonArraySchema.builder().items(JsonStringSchema()).description("schema.table of each table it uses.").build(),
            )
            .required("sql", "explanation").build(),
        ends = true,
    ) { input: JsonNode ->
        val check = parse(ToolArgs.string(input, "sql"))
        // Reads are always allowed. Writes and schema changes need the profile's writes flag.
        val allowed = check.kind == StatementKind.READ || writes
        if (!allowed) {
            throw SourceException("${connection.profile.name} is read-only: propose the SELECT that shows the rows this would change, and say so in the explanation.")
        }
        // Planning runs before written is set. A database rejection throws here, and no statement
        // is stored.
        val plan = explainStatement(check)
        written = WrittenSql(
            sql = check.sql,
            explanation = ToolArgs.optionalString(input, "explanation") ?: "",
            kind = check.kind,
            tables = ToolArgs.stringList(input, "tables"),
            notes = notes.toList(),
            verified = plan != null,
            warning = check.warning,
        )
        "Proposed a ${check.kind.id} statement; it is in the person's editor."
    }

    /**
     * Parse a statement the way this database spells it, or turn the mistake into words the
     * model can act on.
     */
    private fun parse(sql: String): SqlCheck = try {
        // The dialect tells the parser whether this database's strings take backslash escapes.
        SqlStatementGuard.checkSql(sql, dialect.backslashEscapes())
    } catch (ex: EngineException) {
        // The parser's message is passed on unchanged, so the model sees why the statement failed.
        throw SourceException(ex.message)
    }

    /**
     * Plan a statement with the database's explain. Schema-changing statements are not
     * planned and give `null`; a database error becomes a rejection.
     */
    private suspend fun explainStatement(check: SqlCheck): String? {
        // Schema changes skip planning, and the null marks the WrittenSql as not verified.
        if (check.kind == StatementKind.SCHEMA) return null
        return try {
            withConnection { conn -> explainPlan(check, conn) }
        } catch (e: SourceException) {
            // withConnection has already turned a JDBC error into SourceException. This wraps it
            // once more so the message says the database rejected the statement.
            throw SourceException("The database rejected it: ${e.message}")
        }
    }

    /** `schema.table`, or a bare name when it names one table across the schemas. */
    private suspend fun resolveTable(text: String): Pair<String, String> {
        // Double quotes and backticks are trimmed from each part, so `sales`.`orders` gives sales
        // and orders. Three or more parts fall through to a lookup of the last part alone.
        val parts = text.split('.').map { it.trim().trim('"', '`') }
        // A two-part name is returned without asking the database whether it exists.
        if (parts.size == 2) return parts[0] to parts[1]
        val name = parts.last()
        val found = withConnection { conn ->
            findTablesNamed(name, conn)
        }
        // For example, orders found in two schemas gives an error that names both and asks for
        // schema.table.
        return when (found.size) {
            0 -> throw SourceException("No table is named $name. Use list_tables or find_columns.")
            1 -> found.single()
            else -> throw SourceException("$name is in ${found.size} schemas (${found.joinToString { it.first }}): name it schema.table.")
        }
    }

    private suspend fun <T> withConnection(block: (Connection) -> T): T = try {
        connections.withConnection(connection, block)
    } catch (ex: EngineException) {
        throw SourceException(ex.message)
    } catch (e: SQLException) {
        // Only the first line of a driver message is kept, trimmed. A null or blank message
        // becomes a fixed sentence.
        throw SourceException(e.message?.lineSequence()?.firstOrNull()?.trim().orEmpty().ifEmpty { "The database refused it." })
    }

    private fun queryRows(conn: Connection, sql: String, max: Int): List<List<String?>> =
        conn.createStatement().use { st ->
            st.queryTimeout = 15
            // The driver stops at max rows, and readRows also stops at max.
            st.maxRows = max
            st.executeQuery(sql).use { rs -> readRows(rs, max) }
        }

    private fun java.sql.ResultSet.rowData(columnCount: Int): List<String?> {
        return (1..columnCount).map { col -> cell(this, col) }
    }

    private fun readRows(rs: java.sql.ResultSet, max: Int): List<List<String?>> {
        val columnCount = rs.metaData.columnCount
        val rows = ArrayList<List<String?>>()
        // The size is tested before next(), so the cursor never moves past the last row it keeps.
        while (rows.size < max && rs.next()) rows.add(rs.rowData(columnCount))
        return rows
    }

    private fun cell(rs: java.sql.ResultSet, n: Int): String? {
        val obj = rs.getObject(n) ?: return null
        // Binary values are shown only by their length, for example "<16 bytes>".
        if (obj is ByteArray) return "<${obj.size} bytes>"
        val text = rs.getString(n) ?: return null
        // Long text is summarised. For example, a 250-character value shows as "<text of 250
        // characters>".
        return if (text.length > 200) "<text of ${text.length} characters>" else text
    }

    private fun readSample(check: SqlCheck, conn: Connection): Triple<List<String>, List<List<String?>>, Boolean> {
        return conn.prepareStatement(check.sql).use { st ->
            st.queryTimeout = 15
            st.maxRows = 21
            st.executeQuery().use { rs ->
                val header = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
                val all = readRows(rs, 21)
                Triple(header, all.take(20), all.size > 20)
            }
        }
    }

    /**
     * The dialect builds its own explain query and runs it through sampleRows. Each returned row
     * is joined with spaces into one line of the plan.
     */
    private fun explainPlan(check: SqlCheck, conn: Connection): String =
        dialect.runExplain(conn, check.sql) { query -> sampleRows(conn, query) }
            .joinToString("\n") { row -> joinRow(row) }

    /**
     * At most 200 plan rows are read. Null cells are dropped, so the remaining cells of a row
     * shift left.
     */
    private fun sampleRows(conn: Connection, sql: String): List<List<String>> = queryRows(conn, sql, 200).map { it.filterNotNull() }

    private fun joinRow(row: List<String?>): String {
        return row.filterNotNull().joinToString(" ")
    }

    private fun tablesIn(schema: String?, conn: Connection): List<String> {
        // A null schema keeps every schema. Otherwise the name is matched ignoring case.
        val schemas = dialect.listSchemas(conn).filter { schema == null || it.equals(schema, ignoreCase = true) }
        // When nothing matches, the message lists the schemas that do exist, so the model can
        // retry with one of them.
        if (schemas.isEmpty()) throw SourceException("There is no schema \"$schema\". Schemas: ${dialect.listSchemas(conn).joinToString()}.")
        return schemas.flatMap { s -> dialect.listTables(conn, s).map { "$s.${it.name}${if (it.kind == "view") " (view)" else ""}" } }
    }

    /**
     * Each hit is written as schema.table.column type, one line per matching column.
     */
    private fun columnsNamed(words: List<String>, conn: Connection): List<String> =
        dialect.listSchemas(conn).flatMap { schema ->
            dialect.mapColumnsByTable(conn, schema).flatMap { (table, columns) ->
                columns.filter { column -> words.any { column.name.lowercase().contains(it) } }
                    .map { "$schema.$table.${it.name} ${it.type}" }
                    .asSequence()
            }
        }

    private fun findTablesNamed(name: String, conn: Connection): List<Pair<String, String>> {
        // For each schema that holds a table with this name, ignoring case, the pair keeps the
        // table's stored spelling. listTables runs twice for every schema that matches.
        return dialect.listSchemas(conn)
            .filter { dialect.listTables(conn, it).any { table -> table.name.equals(name, ignoreCase = true) } }
            .map { schema ->
                val table = dialect.listTables(conn, schema).first { it.name.equals(name, ignoreCase = true) }
                schema to table.name
            }
        }

    private fun formatColumn(column: ColumnInfo): String = buildString {
        append(column.name).append(' ').append(column.type)
        // Any non-null key marks the column PK.
        if (column.key != null) append(" PK")
        // NOT NULL is printed only for columns without a key, so a key column never shows it.
        if (!column.nullable && column.key == null) append(" NOT NULL")
        // When the column points to another column, the target follows an arrow.
        column.references?.let { append(" → ").append(it) }
    }
}

/*
 * Assembles the tools the agent is given and holds two helpers for found sources: one renders a
 * source as a text line, the other turns it into a connection request. Every tool built here
 * shares the one ConnectionManager passed in. The schema tools are all SourceScopedTool instances
 * that differ only in name, title, operation key, description and argument schema.
 * ConnectionTestTool uses toConnectionRequest to build what it hands to the manager's check.
 */
package app.datasource

import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.discover.FoundSource
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

/**
 * Builds the discovery and schema tools handed to the agent, and describes found sources.
 */
object DiscoveryTools {
    /**
     * The three source tools come first, then the four schema tools from createSqlTools, and
     * ShowSqlTool last. Adding a schema tool means adding a SourceScopedTool there with its own op
     * key; list_tables, describe_table, find_columns and check_sql are the ones in use.
     */
    fun createTools(service: ConnectionManager): List<AgentTool> = listOf(
        DatabaseSourcesTool(service),
        ConnectionTestTool(service),
        ProposeConnectionTool(service),
    ) + createSqlTools(service) + ShowSqlTool(service)

    /**
     * The schema tools: listing tables, reading a table, finding columns and checking SQL.
     */
    fun createSqlTools(service: ConnectionManager): List<AgentTool> = listOf(
        SourceScopedTool(
            service = service,
            name = "sql_tables",
            title = "Listing tables",
            op = "list_tables",
            description = "List tables and views by name, in one schema or all, optionally only those " +
                "whose names contain one of words. Paged.",
            schema = JsonObjectSchema.builder()
                .addStringProperty("schema", "A schema (MySQL: a database); leave out for all.")
                .addProperty("words", JsonArraySchema.builder().items(JsonStringSchema()).description("Parts of names to match, any of them.").build())
                .addIntegerProperty("page", "Page number, from 1.")
                .build(),
        ),
        SourceScopedTool(
            service = service,
            name = "sql_describe",
            title = "Reading a table",
            op = "describe_table",
            description = "A table's columns with types, primary key (PK), NOT NULL and what each " +
                "key column points to (→).",
            schema = JsonObjectSchema.builder()
                .addStringProperty("table", "schema.table, or a table name when it is unique.")
                .required("table")
                .build(),
        ),
        SourceScopedTool(
            service = service,
            name = "sql_columns",
            title = "Finding columns",
            op = "find_columns",
            description = "Find columns whose names contain any of words, in every table: which " +
                "table holds an email, a status, a created time.",
            schema = JsonObjectSchema.builder()
                .addProperty("words", JsonArraySchema.builder().items(JsonStringSchema()).description("Parts of column names.").build())
                .required("words")
                .build(),
        ),
        SourceScopedTool(
            service = service,
            name = "sql_check",
            title = "Checking SQL",
            op = "check_sql",
            description = "Ask the database to plan a statement in its own SQL without running it: " +
                "valid against the real schema (and its plan), or its error. Write it without @ " +
                "prefixes, as the source reads it.",
            schema = JsonObjectSchema.builder()
                .addStringProperty("sql", "One statement, values written as literals.")
                .required("sql")
                .build(),
        ),
    )

    /**
     * One line describing a found source. The password is reported only as found or not.
     */
    fun describeSource(source: FoundSource): String = buildString {
        // For example, a source s1 on engine postgres named Shop on localhost port 5432 with user
        // app gives `- \`s1\` postgres Shop at localhost:5432 as app, password found. From ...`.
        append("- `${source.id}` ${source.engine.id} ${source.name}")
        // An empty host skips the address and port together.
        if (source.host.isNotEmpty()) {
            // A null port prints the words default port, so host localhost with no port reads `at
            // localhost:default port`.
            append(" at ${source.host}:${source.port ?: "default port"}")
        }
        // An empty user adds no as-user clause.
        if (source.user.isNotEmpty()) append(" as ${source.user}")
        // Only the found flag is written; the password value itself never enters the line.
        append(if (source.passwordFound) ", password found" else ", no password found")
        // running is a nullable Boolean compared with false, so null adds nothing and only a
        // definite false adds the not-started note.
        if (source.running == false) append(", nothing answers on that port now (not started)")
        append(". From ${source.why}")
        // The file reference is printed only when a line number is known, as file:line; a file
        // with no line number is left out.
        source.line?.let { append(" (${source.file}:$it)") }
        // Printed only when saved is non-null, naming the connection the source is already stored
        // as.
        source.saved?.let { append(". Already saved as connection `$it`") }
    }

    /** A connection request for a found source, named [name] or else after the source. */
    fun toConnectionRequest(source: FoundSource, name: String? = null) = ConnectionRequest(
        name = name ?: source.name,
        engine = source.engine.id,
        host = source.host,
        port = source.port,
        database = source.database,
        user = source.user,
        found = source.id,
    )
}

/*
 * Checks an agent's SQL statement and hands it back as a card the person edits and runs, without
 * running it. execute scans the statement for @ references to the saved connections' handles. From
 * them it decides whether the statement runs in one source's own SQL or across several sources in
 * DuckDB. For a single saved source, it rewrites the references to plain tables and checks the
 * result with SqlStatementGuard. The returned outcome carries a summary for the model, the card's
 * data for the interface, and a tool result saying the model will not see the rows.
 */
package app.datasource

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Shows a query as a card the person can edit and run, instead of
 * making its rows enter the model's context.
 */
class ShowSqlTool(
    private val service: ConnectionManager,
) : AgentTool {
    override val name = "show_sql"

    override val title = "Writing SQL"

    override val description =
        "Show the person a SQL statement as a card they can edit and run in the chat. " +
            "Name what it reads with @: `@shop.orders` is the orders " +
            "table of the connection whose handle is shop; one source runs there in its own SQL; " +
            "two or more (or `@shop(SELECT …)`, a query run there) are joined on this machine in " +
            "DuckDB's SQL. A statement naming no source runs on `source`."

    override val schema: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty("sql", "One statement, no trailing semicolon.")
            .addStringProperty("title", "What it answers, a few words: `Revenue by customer this month`.")
            .addStringProperty(
                "why",
                "One or two sentences: what it returns, and any assumption (a column's meaning, a time zone).",
            ).addStringProperty(
                "source",
                "Where a statement that names no source runs: a handle. Leave out when the SQL names its " +
                    "sources with @.",
            ).required("sql", "title")
            .build()

    override suspend fun execute(
        args: JsonNode,
        context: ToolCallContext,
    ): ToolOutcome {
        val sql = args.stringArg("sql") ?: throw ToolArgumentException("sql is required.")
        val connections = service.listConnections()
        // The scanner and the source check both look handles up in this map; associateBy keeps the
        // last connection when two share a handle.
        val byHandle = connections.associateBy { it.handle }
        val refs =
            try {
                QueryRefScanner.findRefs(sql, byHandle.keys)
            } catch (cause: EngineException) {
                throw ToolArgumentException(cause.message)
            }
        val handles = refs.map { it.handle }.distinct()
        // `@Shop` and `shop` are treated alike: the @ is dropped and case lowered before the
        // handle lookup below.
        val source = args.stringArg("source")?.removePrefix("@")?.lowercase()
        if (source != null && source !in byHandle) {
            throw ToolArgumentException("There is no source @$source.", "use a handle exactly as database_sources lists it.")
        }
        // At least one of these must be present; with both, the references win and source is used
        // only when no handle comes out of them.
        if (handles.isEmpty() && source == null) {
            throw ToolArgumentException("The statement names no source.", "name its tables with @ (@shop.orders), or give source.")
        }
        // A two-source statement (or any query run on a source) runs
        // on this machine in DuckDB; one native table alone runs in
        // the SQL its source wrote.
        val across = handles.size > 1 || refs.any { it.query != null }
        // One distinct handle wins over source, and source applies only when handles is empty;
        // across leaves this null, so no guard check runs.
        val connectionHandle = if (across) null else handles.singleOrNull() ?: source
        val connection = connectionHandle?.let { byHandle[it] }
        // Only a statement that runs in a saved source's own SQL is
        // checked here, with its references rewritten to plain tables.
        if (connection != null) {
            if (connection.engine == DatabaseEngine.REDIS) {
                throw ToolArgumentException("@${connection.handle} is Redis, which has no SQL.")
            }
            // Each reference becomes its bare table name, so `@shop.orders` reads as `orders`, as
            // the source itself would write it.
            val rewritten = QueryRefScanner.replaceRefs(sql, refs) { it.table ?: "" }
            try {
                val resolved = service.resolveConnection(connection.id)
                // The resolved connection's backslash-escape setting is passed so the guard reads
                // quoted text the way that source does.
                SqlStatementGuard.checkSql(rewritten, resolved.sql.backslashEscapes())
            } catch (cause: EngineException) {
                throw ToolArgumentException(cause.message)
            }
        }

        val title = args.stringArg("title") ?: "SQL"
        // Reads, for example, "reading @shop, @crm together" when across, or "on @shop" for a
        // single source.
        val summary =
            "The person now sees the statement as a card" +
                (
                    if (across) {
                        " reading ${handles.joinToString { "@$it" }} together"
                    } else {
                        " on @${connection?.handle}"
                    }
                ) + ", to edit and run."

        // The content goes to the model and the ui is a card keyed to this call. Engine is
        // DuckDB's id when across, otherwise the single connection's engine. Source falls back to
        // the given source when no single connection was chosen.
        return ToolOutcome(
            content = summary,
            outcome = title,
            ui = WidgetResponse(
                id = CallIds.forContext(context),
                card = "database_sql",
                title = title,
                data = mapOf(
                    "sql" to sql,
                    "source" to (connection?.handle ?: source),
                    "sources" to handles,
                    "across" to across,
                    "engine" to if (across) DatabaseEngine.DUCKDB.id else connection?.engine?.id,
                    "why" to args.stringArg("why"),
                ),
            ),
            toolResult = "stop here unless asked for more: the person runs it from the card, and you do not see its rows.",
        )
    }
}

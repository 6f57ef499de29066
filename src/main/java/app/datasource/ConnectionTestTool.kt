/*
 * Lets the agent check one discovered source without saving anything. It looks the id up among the
 * sources the manager finds, turns that source into a check request through
 * DiscoveryTools.toConnectionRequest, and hands it to the manager's connection check. The result
 * becomes one sentence for the agent and a short outcome label, either answered or the stage it
 * failed at.
 */
package app.datasource

import com.altatix.datasource.connection.ConnectionCheckRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Tries one found source read-only and reports what answered or the stage that failed.
 * It saves nothing.
 */
internal class ConnectionTestTool(
    private val service: ConnectionManager,
) : AgentTool {
    override val name = "database_test"
    override val title = "Trying a database"
    override val description =
        "Try to connect to a found source, read-only, and say what answered (the server and its version) " +
            "or the stage that failed (address, tls, login, database, file) and why. " +
            "Nothing is saved and nothing in the database changes."

    override val schema = JsonObjectSchema.builder()
        .addStringProperty("source", "The source's id, as database_sources gave it.")
        .required("source")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolCallContext): ToolOutcome {
        // A missing source argument ends the call before any discovery runs, with a hint pointing
        // to database_sources.
        val id = args.stringArg("source")
            ?: throw ToolArgumentException("source is required.", recovery = "call database_sources for the ids.")
        // No list of sources is kept here; each call asks the manager again and matches the id
        // exactly.
        val sources = service.findSources()
        val source = sources.find { it.id == id }
            ?: throw ToolArgumentException(
                "There is no source `$id`.",
                recovery = "use an id exactly as database_sources gave it.",
            )

        val result = service.checkConnection(
            ConnectionCheckRequest(connection = DiscoveryTools.toConnectionRequest(source)),
        )

        // For example, a success with server X, 12 ms and no user gives `Shop: connected to X in
        // 12 ms.`; the as-user clause appears only when the result names one.
        val summary = if (result.ok) {
            "${source.name}: connected to ${result.server} in ${result.millis} ms" +
                (result.user?.let { " as $it" } ?: "") + "."
        } else {
            "${source.name}: failed at ${result.stage}: ${result.message}"
        }
        return ToolOutcome(summary, outcome = if (result.ok) "answered" else "failed at ${result.stage}")
    }
}

/*
 * Offers a discovered source to the person as a card instead of connecting. It looks the id up
 * among the manager's found sources and turns an EngineException from discovery into an argument
 * error. It then returns a ToolOutcome with a short summary, a database_connect widget whose data
 * describes the source, and a tool result telling the agent to wait for the person's next message.
 * The widget id comes from CallIds for this call's context.
 */
package app.datasource

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Puts a connection card for a found source in the chat and tells the agent to stop there.
 * The payload says whether a password was found but never carries it.
 */
internal class ProposeConnectionTool(
    private val service: ConnectionManager,
) : AgentTool {
    override val name = "show_database_connect"
    override val title = "Proposing a connection"
    override val description =
        "Put a card in the chat that saves a found source as a connection when the person clicks it, " +
            "tested first, read-only. A password found with the source is used without being shown."

    override val schema = JsonObjectSchema.builder()
        .addStringProperty("source", "The source's id, as database_sources gave it.")
        .addStringProperty("name", "A short name for the connection: `Shop (Docker)`.")
        .addStringProperty("why", "One sentence: why this database, from its source.")
        .required("source", "why")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolCallContext): ToolOutcome {
        val id = args.stringArg("source")
            ?: throw ToolArgumentException("source is required.")
        // A failed discovery and an unknown id both end as ToolArgumentException; the elvis after
        // the try acts on a null find result, not on the exception.
        val source = try {
            service.findSources().find { it.id == id }
        } catch (cause: EngineException) {
            throw ToolArgumentException(cause.message)
        }
            ?: throw ToolArgumentException(
                "There is no source `$id`.",
                recovery = "use an id exactly as database_sources gave it.",
            )

        // The optional name sets the card title, the data name and the outcome label; without it,
        // a source named Shop gives the title `Connect: Shop`.
        val label = args.stringArg("name") ?: source.name
        val summary = "The person now sees a card to connect ${source.name}."
        // The data map carries only the passwordFound flag, never the secret, and passes why as
        // given, so it holds null when that argument is absent.
        return ToolOutcome(
            content = summary,
            outcome = label,
            ui = WidgetResponse(
                id = CallIds.forContext(context),
                card = "database_connect",
                title = "Connect: $label",
                data = mapOf(
                    "source" to source.id,
                    "name" to label,
                    "engine" to source.engine.id,
                    "host" to source.host,
                    "port" to source.port,
                    "database" to source.database,
                    "user" to source.user,
                    "passwordFound" to source.passwordFound,
                    "from" to source.why,
                    "file" to source.file,
                    "saved" to source.saved,
                    "why" to args.stringArg("why"),
                ),
            ),
            toolResult = "stop here: the person connects from the card, and the result comes as their next message.",
        )
    }
}

/*
 * Wraps one SqlTools operation, chosen by op, so the agent can call it on any saved connection.
 * The schema puts a required source property in front of the inner tool's own properties and
 * required names. execute finds the connection by handle or id, resolves it and builds SqlTools
 * for it. It then runs the tool named op with the full arguments and turns source or engine
 * failures into argument errors.
 */
package app.datasource

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Runs one of a saved connection's SQL tools, with the connection
 * named by a `source` argument added to that tool's own arguments.
 */
class SourceScopedTool(
    private val service: ConnectionManager,
    override val name: String,
    override val title: String,
    /** Which inner tool this scoped call delegates to. */
    private val op: String,
    description: String,
    schema: JsonObjectSchema,
) : AgentTool {
    override val description = "$description On the saved connection `source` names."

    /**
     * Source comes first in the required list, followed by the inner schema's required names, or
     * by nothing when the inner schema has none.
     */
    override val schema: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty("source", "The connection's handle, as database_sources lists it after @: `shop`.")
            .addProperties(schema.properties())
            .required(listOf("source") + (schema.required() ?: emptyList()))
            .build()

    override suspend fun execute(
        args: JsonNode,
        context: ToolCallContext,
    ): ToolOutcome {
        // Only a leading @ is removed; case is kept here because the match below ignores it.
        val sourceName =
            args.stringArg("source")?.removePrefix("@")
                ?: throw ToolArgumentException("source is required.", "call database_sources for the handles.")
        val view =
            service.listConnections().find { it.handle.equals(sourceName, ignoreCase = true) || it.id == sourceName }
                ?: throw ToolArgumentException("There is no source @$sourceName.", "use a handle exactly as database_sources lists it.")

        val text =
            try {
                val resolved = service.resolveConnection(view.id)
                val tool =
                    SqlTools(service, resolved, false).tools().first { it.name == op }
                // The inner handler receives the whole argument object, source included.
                tool.handler(args)
            } catch (cause: SourceException) {
                throw ToolArgumentException(cause.message)
            } catch (cause: EngineException) {
                throw ToolArgumentException(cause.message)
            }
        // The outcome line pairs the handle with the first line of the tool's text.
        return ToolOutcome(content = text, outcome = "@$sourceName: ${text.lineSequence().first()}")
    }
}

package app.datasource

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool a `core.AgentSession` offers the model: its [name], [description] and [parameters], and the
 * [handler] that answers a call's arguments with the text the model reads. [ends] ends the turn
 * once it answers.
 */
class SourceTool(
    val name: String,
    val description: String,
    val parameters: JsonObjectSchema,
    /** The tool only reads. */
    val readOnly: Boolean = false,
    /** Calling it again with the same arguments gives the same answer. */
    val idempotent: Boolean = false,
    val ends: Boolean = false,
    val handler: suspend (JsonNode) -> String,
)

/** A tool's refusal; its [message] goes back to the model as that call's result. */
class SourceException(override val message: String) : RuntimeException(message)

/*
 * Defines the contract between an agent session and its tools: a spec the model sees (name, step
 * title, description, JSON argument schema), an execute call that receives parsed arguments plus a
 * context, and a ToolOutcome split into model text, a step summary and an optional chat card.
 * SkillAgentConfig gathers one agent's prompt, tools, skills, step limit and tool kinds. Two
 * built-in tools let the model list the skills the session still offers and load one by id,
 * returning its instructions and the tools it uses.
 */
package app.datasource

import com.altatix.ai.session.SessionSkill
import com.altatix.client.response.WidgetResponse
import core.ToolArgs
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** What the model and the steps know of a tool: its name, the title its steps show, what it does, its arguments. */
interface AgentToolSpec {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema
}

/** A tool of a [SkillAgentConfig]'s agent. It refuses bad arguments with a [ToolArgumentException]. */
interface AgentTool : AgentToolSpec {
    /**
     * Arguments arrive as the JSON node the model produced; the context carries the call id and
     * the skills still loadable.
     */
    suspend fun execute(args: JsonNode, context: ToolCallContext): ToolOutcome
}

/** The call a tool answers: its [callId], and the [skills] the agent may still load in this session. */
class ToolCallContext(val callId: String, val skills: List<SessionSkill> = emptyList())

/**
 * A tool's answer: [content] for the model, a short [outcome] for the step, a card ([ui]) for the
 * chat, and [toolResult], a word to the model added after [content].
 */
data class ToolOutcome(
    val content: String,
    val outcome: String,
    val ui: WidgetResponse? = null,
    val toolResult: String? = null,
)

/** A call's arguments refused: the model reads the [message] and the [recovery] to try. */
class ToolArgumentException(override val message: String, val recovery: String? = null) : RuntimeException(message)

/** Ids of what a tool call puts in the chat. */
object CallIds {
    /** The id of the card the call in [context] shows. */
    fun forContext(context: ToolCallContext): String = "card-${context.callId}"
}

/** A text argument, or null when it is missing, null or blank. */
fun JsonNode.stringArg(name: String): String? = ToolArgs.optionalString(this, name)

/** A tool's kind unless its agent says otherwise: it looks, and the turn goes on. A tool of kind `act` ends the turn. */
fun defaultToolKind(tool: AgentToolSpec): String = "look"

/** The tools an agent offers, in order. */
class ToolRegistry(val tools: List<AgentTool>)

/** An agent that one `core.AgentSession` runs: its prompt, tools and skills. */
interface SkillAgentConfig {
    val id: String
    val tools: ToolRegistry
    /** Every skill the agent knows. */
    val skills: List<SessionSkill>
    val systemPrompt: String
    /** The skills put in the system prompt; the others are offered through [SkillRegistry]. */
    val skillIds: Set<String>
    /** The most tool calls of one turn. */
    val maxSteps: Int
    /**
     * An agent overrides this to mark the tools that end a turn as "act".
     */
    fun kindOf(tool: AgentToolSpec): String = defaultToolKind(tool)
}

/** Lists the skills the agent may still load, with what each is for. */
class SkillRegistry : AgentTool {
    override val name = "list_skills"
    override val title = "Looking at skills"
    override val description = "List the skills you can load with load_skill, each with what it is for."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolCallContext): ToolOutcome {
        // Lists the context's skills, one line per skill in the form "- `id`: description".
        val text = if (context.skills.isEmpty()) "No more skills." else context.skills.joinToString("\n") { "- `${it.id}`: ${it.description}" }
        // The step summary is just the count, as in "3 skills".
        return ToolOutcome(text, "${context.skills.size} skills")
    }
}

/** Loads one of [skills] by its id: its instructions and the tools it uses. */
class SkillRegistryEntry(private val skills: List<SessionSkill>) : AgentTool {
    override val name = "load_skill"
    override val title = "Loading a skill"
    override val description = "Load a skill by its id, as list_skills gives it: its instructions and the tools it uses."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("id", "The skill's id.")
        .required("id")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolCallContext): ToolOutcome {
        // A missing, null or blank id is refused before any lookup.
        val id = args.stringArg("id") ?: throw ToolArgumentException("id is required.")
        // Matches the id exactly against the skills given at construction, not against the
        // context's skills.
        val skill = skills.find { it.id == id }
            ?: throw ToolArgumentException("There is no skill `$id`.", "use an id exactly as list_skills gives it.")
        // Allowed tools follow the skill body after a blank line, comma-separated; a skill with
        // none adds nothing.
        val tools = if (skill.allowedTools.isEmpty()) "" else "\n\nTools: ${skill.allowedTools.joinToString()}"
        // The step summary is the loaded skill's id.
        return ToolOutcome(skill.body + tools, skill.id)
    }
}

/*
 * Streams one agent turn as AgentEvents: steps from the session, cards from tools that return UI,
 * and a closing answer or error. Skills named in the config's skillIds go into the system prompt.
 * The rest are ranked by whether their keyword hints match the message and passed to each tool
 * call as the skills not loaded yet. A tool of kind act ends the turn, and the answer is then the
 * last card's content rather than the model's text.
 */
package app.datasource

import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SessionStep
import com.altatix.client.response.WidgetResponse
import core.AgentException
import core.AgentSession
import core.ModelBridge
import core.ModelCatalog
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/** One event of an agent's answer: a `step`, a `card`, the `answer`'s text, or an `error` with its code. */
data class AgentEvent(
    val type: String,
    val step: SessionStep? = null,
    val card: WidgetResponse? = null,
    val text: String? = null,
    val code: String? = null,
)

/**
 * Runs a [SkillAgentConfig] through one `core.AgentSession`: its system prompt with the skills of its
 * `skillIds`, the other skills offered through [SkillRegistry] and [SkillRegistryEntry], and its tools
 * within its `maxSteps`. A tool of kind `act` (a card) ends the turn.
 */
class SkillAgentRunner(private val config: SkillAgentConfig, private val models: ModelCatalog) {
    /** Answers [message]: a step event for each step, a card event for each card, then the final text. */
    fun chat(message: String): Flow<AgentEvent> = channelFlow {
        val model = ModelBridge.of(models)
        // The skills whose hints the message matches are offered first.
        val others = config.skills.filter { it.id !in config.skillIds }.sortedByDescending { it.keywordHints.containsMatchIn(message) }
        val loaded = mutableSetOf<String>()
        // What the last card says, the answer of a turn a card ends (its word to the model stays out).
        var shown = ""
        val tools = config.tools.tools.map { tool ->
            SourceTool(tool.name, tool.description, tool.schema, ends = config.kindOf(tool) == "act") { args ->
                val outcome = tool.execute(args, ToolCallContext(UUID.randomUUID().toString(), others.filter { it.id !in loaded }))
                // Once the registry tool is called with an id, that skill is left out of the list
                // given to later calls.
                if (tool is SkillRegistryEntry) args.stringArg("id")?.let { loaded += it }
                outcome.ui?.let { shown = outcome.content; send(AgentEvent("card", card = it)) }
                // The model receives the content and any tool result, joined by a blank line; a
                // missing part is dropped.
                listOfNotNull(outcome.content, outcome.toolResult).joinToString("\n\n")
            }
        }
        val session = AgentSession(model, config.id, systemPrompt(message, others), tools, emptyList(), config.maxSteps) {
            send(AgentEvent("step", step = it))
        }
        val result = session.runTurn(message)
        val failure = result.failure
        if (failure == null) {
            // When an act tool ends the turn, the answer is the last card's content, and it is
            // empty if no card was shown.
            send(AgentEvent("answer", text = if (result.reason == "ended") shown else result.text))
        } else {
            // Agent and engine errors keep their own code; any other failure is reported as
            // AGENT_FAILED.
            val code = when (failure) {
                is AgentException -> failure.code
                is EngineException -> failure.code
                else -> "AGENT_FAILED"
            }
            send(AgentEvent("error", text = failure.message ?: failure.toString(), code = code))
        }
    }

    /** The config's prompt, the bodies of its `skillIds` skills, and the other skills [message] suggests. */
    private fun systemPrompt(message: String, others: List<SessionSkill>): String = buildString {
        append(config.systemPrompt)
        config.skills.filter { it.id in config.skillIds }.forEach { append("\n\n").append(it.body) }
        if (others.isNotEmpty()) append("\n\nMore skills load with load_skill; list_skills says what each is for.")
        val fit = others.filter { it.keywordHints.containsMatchIn(message) }
        if (fit.isNotEmpty()) append(" This message suggests ${fit.joinToString { "`${it.id}`" }}.")
    }
}

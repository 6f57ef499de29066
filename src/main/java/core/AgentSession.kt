package core

import app.datasource.SourceException
import app.datasource.SourceTool
import app.datasource.ToolArgumentException
import com.altatix.ai.session.SessionStep
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * One agent conversation over a [model]: the [systemPrompt], the [initialMessages] before it, and
 * [tools] offered with a `done` tool. A turn runs the tool calls the model asks for, reports each
 * step through [onStep], and stops on `done`, on a tool that ends the turn, on an answer without
 * tool calls, or when [budget] tool calls are spent (a finish hint counts as one).
 */
class AgentSession(
    private val model: ChatModel,
    private val jobId: String,
    private val systemPrompt: String,
    private val tools: List<SourceTool>,
    private val initialMessages: List<ChatMessage>,
    private val budget: Int,
    private val onStep: suspend (SessionStep) -> Unit = {},
) {
    /** The conversation so far, kept from turn to turn. */
    private val messages: MutableList<ChatMessage> = initialMessages.toMutableList()

    private val specifications = (tools.map { Triple(it.name, it.description, it.parameters) } + Triple(
        "done", "Finish: call it when the work is complete, with a short summary.",
        JsonObjectSchema.builder().addStringProperty("summary", "What was done.").build(),
    )).map { (name, description, parameters) -> ToolSpecification.builder().name(name).description(description).parameters(parameters).build() }

    /**
     * Runs one turn for [message]. Before it finishes, [beforeFinish] may return a hint that is
     * sent to the model, and the turn goes on.
     */
    suspend fun runTurn(message: String, beforeFinish: suspend () -> String? = { null }): TurnResult {
        messages += UserMessage.from(message)
        var spent = 0
        var text = ""
        try {
            while (true) {
                if (spent >= budget) return TurnResult("budget", text)
                val request = ChatRequest.builder().messages(listOf(SystemMessage.from(systemPrompt)) + messages)
                    .toolSpecifications(specifications).build()
                val answer = runInterruptible(Dispatchers.IO) { model.chat(request) }.aiMessage()
                messages += answer
                answer.text()?.takeIf { it.isNotBlank() }?.let { text = it; onStep(SessionStep("text", text = it)) }
                if (!answer.hasToolExecutionRequests()) {
                    val hint = beforeFinish() ?: return TurnResult("answered", text)
                    messages += UserMessage.from(hint)
                    spent++
                    continue
                }
                var stop: String? = null
                // `done` is answered last, so the finish hint sees what the other calls did.
                for (call in answer.toolExecutionRequests().sortedBy { it.name() == "done" }) {
                    onStep(SessionStep("call", call.name(), call.arguments() ?: ""))
                    if (spent >= budget) {
                        messages += ToolExecutionResultMessage.from(call, "Not run: the step budget is spent.")
                        continue
                    }
                    spent++
                    if (call.name() == "done") {
                        val hint = beforeFinish()
                        if (hint == null) {
                            stop = "done"
                            runCatching { ToolArgs.optionalString(arguments(call), "summary") }.getOrNull()?.let { text = it }
                        }
                        messages += ToolExecutionResultMessage.from(call, hint ?: "Done.")
                        onStep(SessionStep("result", "done", hint ?: "Done."))
                        continue
                    }
                    val tool = tools.find { it.name == call.name() }
                    val (result, answered) = runTool(tool, call)
                    messages += ToolExecutionResultMessage.from(call, result)
                    if (answered && tool!!.ends) {
                        stop = "ended"
                        text = result
                    }
                }
                if (stop != null) return TurnResult(stop, text)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            currentCoroutineContext().ensureActive()
            return TurnResult("failed", text, cause)
        }
    }

    /** Runs one call: its answer, and whether the tool answered rather than refused. */
    private suspend fun runTool(tool: SourceTool?, call: ToolExecutionRequest): Pair<String, Boolean> = try {
        if (tool == null) throw ToolArgumentException("There is no tool ${call.name()}.")
        tool.handler(arguments(call)).also { onStep(SessionStep("result", call.name(), it)) } to true
    } catch (cause: Exception) {
        val refusal = when (cause) {
            is SourceException -> cause.message
            is ToolArgumentException -> cause.message + (cause.recovery?.let { " Try: $it" } ?: "")
            is JacksonException -> "The arguments are not JSON: ${cause.originalMessage}"
            else -> throw cause
        }
        onStep(SessionStep("error", call.name(), refusal))
        "Error: $refusal" to false
    }

    private fun arguments(call: ToolExecutionRequest) = Json.mapper.readTree(call.arguments()?.ifBlank { null } ?: "{}")

    /** Why a turn stopped (`done`, `ended`, `answered`, `budget` or `failed`), its final text, and its failure if any. */
    data class TurnResult(val reason: String, val text: String, val failure: Throwable? = null)
}

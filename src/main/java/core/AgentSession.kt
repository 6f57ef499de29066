package core

import app.datasource.SourceTool
import com.altatix.ai.session.SessionStep
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.model.chat.ChatModel

/**
 * One agent conversation over a [model]: the [systemPrompt], the [initialMessages] before it, and
 * [tools] offered with a `done` tool. A turn runs the tool calls the model asks for, reports each
 * step through [onStep], and stops on `done`, on a tool that ends the turn, on an answer without
 * tool calls, or when [budget] tool calls are spent.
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
    /**
     * Runs one turn for [message]. Before it finishes, [beforeFinish] may return a hint that is
     * sent to the model, and the turn goes on.
     */
    suspend fun runTurn(message: String, beforeFinish: suspend () -> String? = { null }): TurnResult =
        TODO("agent runtime")

    /** Why a turn stopped (`done`, `ended`, `answered`, `budget` or `failed`), its final text, and its failure if any. */
    data class TurnResult(val reason: String, val text: String, val failure: Throwable? = null)
}

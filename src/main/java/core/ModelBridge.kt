package core

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.openai.OpenAiChatModel

/** Reaches the [ModelCatalog]'s OpenAI-compatible endpoint through langchain4j's OpenAI module. */
object ModelBridge {
    /** The chat model [models] currently names. */
    fun of(models: ModelCatalog): ChatModel {
        val choice = models.current()
        if (!choice.available) throw AgentException("AI_OFF", "Choose a model in Settings → AI.")
        return OpenAiChatModel.builder()
            .baseUrl(choice.url)
            .modelName(choice.model)
            // An endpoint of its own may need no key; the client still sends one.
            .apiKey(choice.key?.ifBlank { null } ?: "none")
            .build()
    }
}

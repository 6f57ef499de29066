package core

import dev.langchain4j.model.chat.ChatModel

/** Reaches the [ModelCatalog]'s OpenAI-compatible endpoint through langchain4j's OpenAI module. */
object ModelBridge {
    /** The chat model [models] currently names. */
    fun of(models: ModelCatalog): ChatModel = TODO("agent runtime")
}

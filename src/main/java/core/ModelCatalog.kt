package core

/**
 * The model the program uses, from the environment: `BACKEND_MODEL_URL` (an OpenAI-compatible
 * endpoint), `BACKEND_MODEL` (its model name) and `BACKEND_MODEL_KEY` (optional).
 */
class ModelCatalog(private val environment: Map<String, String>) {
    /** The model as the environment sets it now. */
    fun current(): ModelChoice =
        ModelChoice(environment["BACKEND_MODEL_URL"], environment["BACKEND_MODEL"], environment["BACKEND_MODEL_KEY"])

    /** One model setting; [available] only when both the endpoint and the model name are set. */
    data class ModelChoice(val url: String?, val model: String?, val key: String?) {
        val available: Boolean get() = !url.isNullOrBlank() && !model.isNullOrBlank()
    }
}

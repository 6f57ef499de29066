package core

/** A refusal of an agent job, carrying its [code]: `AI_OFF` when no model is chosen. */
class AgentException(val code: String, override val message: String) : RuntimeException(message)

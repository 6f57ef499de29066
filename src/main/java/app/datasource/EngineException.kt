package app.datasource

/** A refusal carrying an HTTP status and an error code. */
class EngineException(val status: Int, val code: String, override val message: String) :
  RuntimeException(message)

/*
 * Engine errors become their code and message, and tunnel errors their message alone; anything
 * else becomes its class name plus its message when it has one.
 */
package app.datasource

/** Turns an error into the text a failed operation is reported with. */
object ErrorMapper {
    fun map(error: Throwable): String = when (error) {
        is EngineException -> "${error.code}: ${error.message}"
        is TunnelException -> error.message
        else -> listOfNotNull(error::class.java.simpleName, error.message).joinToString(": ")
    }
}

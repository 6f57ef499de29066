package runner

/** Why [runProcess] gave no outcome. */
sealed class ProcessErrors(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The program could not be started: it is not there, or not runnable. */
    class NotFound(program: String, cause: Throwable) : ProcessErrors("Could not start $program.", cause)

    /** The program did not finish in time and was stopped. */
    class Timeout(program: String) : ProcessErrors("$program did not finish in time.")
}

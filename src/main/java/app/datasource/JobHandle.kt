package app.datasource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Handle to a launched job: the [localPort] it listens on, its state and the scope it
 * runs in.
 */
class JobHandle(
    val localPort: Int,
    private val state: JobState,
    private val scope: CoroutineScope,
) {
    /** True once the job's state reports it done. */
    val isDone: Boolean
        get() = state.isCompleted()

    /** Cancels the job's scope. */
    fun cancel() {
        // Cancelling the scope cancels every coroutine launched in it. isDone reads the state
        // instead.
        scope.cancel()
    }
}

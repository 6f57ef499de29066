package app.datasource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Handle to a launched job: its [concurrency], its state and the scope it
 * runs in.
 */
class JobHandle(
    val concurrency: Int,
    private val cell: JobState,
    private val job: CoroutineScope,
) {
    /** True once the job's state reports it done. */
    val isDone: Boolean
        get() = cell.isCompleted()

    /** Cancels the job's scope. */
    fun cancel() {
        // Cancelling the scope cancels every coroutine launched in it. isDone reads the state cell
        // instead.
        job.cancel()
    }
}

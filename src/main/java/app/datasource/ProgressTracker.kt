/*
 * Reports work through one callback. begin writes the work's id and title, and the returned
 * Operation writes the same prefix followed by how the work ended. An AtomicBoolean makes sure
 * only the first of complete, cancel or fail is reported, even across threads; any later call does
 * nothing.
 */
package app.datasource

import com.altatix.notification.Work
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports long-running work: [begin] gives an operation that ends once, by completing, being
 * cancelled or failing. The program's tracker writes each step to stderr.
 */
class ProgressTracker(private val report: (String) -> Unit) {
    fun begin(work: Work): Operation {
        report("${work.id}: ${work.title}")
        return Operation(work)
    }

    inner class Operation(private val work: Work) {
        private val ended = AtomicBoolean(false)

        /**
         * An empty summary reads as a plain done.
         */
        fun complete(summary: String) = end(if (summary.isEmpty()) "done" else "done: $summary")

        fun cancel() = end("cancelled")

        fun fail(error: String) = end("failed: $error")

        // Only the first end is reported.
        private fun end(how: String) {
            if (ended.compareAndSet(false, true)) report("${work.id}: ${work.title} $how")
        }
    }

    companion object {
        val default: ProgressTracker = ProgressTracker { line -> System.err.println(line) }

        fun noop(): ProgressTracker = ProgressTracker { }
    }
}

/*
 * Runs external programs in two ways. DefaultProcessExecutor waits for one to finish within a
 * timeout and gathers its output, while DefaultProcessLauncher starts a long-running one and
 * streams its lines through a flow. Both start through startProcess, which wraps an IOException
 * into ProcessException, and both drain output on daemon threads from readLines. The ProcessSpec
 * decides whether error output is merged and whether cancellation stops the program.
 */
package app.datasource

import com.altatix.process.ProcessSpec
import com.altatix.process.start
import com.altatix.process.stop
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** A program could not be started, or did not finish in time. */
class ProcessException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The exit code of a finished program and everything it printed. */
class ProcessResult(val exitCode: Int, val output: String)

/** Runs a program to its end. */
interface ProcessExecutor {
    /**
     * Throws [ProcessException] when the program cannot start or does not finish within
     * [timeout]; a program still running then is stopped.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

class DefaultProcessExecutor : ProcessExecutor {
    // runInterruptible turns cancellation into an interrupt of the wait.
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult =
        runInterruptible(Dispatchers.IO) {
            val process = startProcess(spec)
            try {
                // A StringBuffer is used because its appends are synchronized, and up to two
                // reader threads append to it at once.
                val output = StringBuffer()
                val readers = process.readLines(spec) { line -> output.append("$line\n") }
                // On timeout the process is stopped before the throw; stopping closes its pipes,
                // so the reader threads end by themselves.
                if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                    process.stop()
                    throw ProcessException("${spec.command.first()} did not finish within $timeout.")
                }
                // Joining the readers after the exit makes sure output still buffered in the pipes
                // is appended before the result is built.
                readers.forEach(Thread::join)
                ProcessResult(process.exitValue(), output.toString())
            } catch (e: InterruptedException) {
                // Cancellation arrives as an interrupt of waitFor or join. The process is stopped
                // only when the spec asks for it, and the interrupt is always rethrown.
                if (spec.stopOnCancel) process.stop()
                throw e
            }
        }
}

/** Starts a program that keeps running, such as a tunnel, within a coroutine scope. */
interface ProcessLauncher {
    /**
     * Throws [ProcessException] when the program cannot start. Cancelling [scope] stops the
     * program when its spec says so.
     */
    fun launch(spec: ProcessSpec, scope: CoroutineScope): JobState
}

class DefaultProcessLauncher : ProcessLauncher {
    override fun launch(spec: ProcessSpec, scope: CoroutineScope): JobState {
        val process = startProcess(spec)
        // With an unlimited channel, trySend from the reader threads does not fail for lack of
        // room, so lines are kept while nobody is collecting.
        val lines = Channel<JobState.Line>(Channel.UNLIMITED)
        val readers = process.readLines(spec) { line -> lines.trySend(JobState.Line(line)) }
        // A separate daemon thread closes the channel once every reader has finished, and that
        // completes the output flow.
        thread(isDaemon = true) {
            readers.forEach(Thread::join)
            lines.close()
        }
        // The waiter runs in the caller's scope, so cancelling the scope interrupts waitFor. The
        // finally block runs both after a normal exit and on cancellation.
        val waiter = scope.launch(Dispatchers.IO) {
            try {
                runInterruptible { process.waitFor() }
            } finally {
                if (spec.stopOnCancel) process.stop()
            }
        }
        // receiveAsFlow consumes the channel, so lines that were already received are not
        // delivered again.
        return JobState(process, waiter, lines.receiveAsFlow())
    }
}

/** A launched program: whether it still runs, and the lines it prints. */
class JobState(
    private val process: Process,
    private val waiter: Job,
    private val lines: Flow<Line>,
) {
    val isAlive: Boolean
        get() = process.isAlive

    /** True once the program has exited or its scope was cancelled. */
    fun isCompleted(): Boolean = waiter.isCompleted

    /** Its output and error output, a line at a time; collected once. */
    fun output(): Flow<Line> = lines

    class Line(val text: String)
}

private fun startProcess(spec: ProcessSpec): Process =
    try {
        spec.start()
    } catch (e: IOException) {
        throw ProcessException("Could not start ${spec.command.first()}: ${e.message}", e)
    }

// Reads the output, and the error output unless it is merged in, a line at a time, each on its own
// thread, so that neither pipe fills up and blocks the program. Stopping the program closes its
// pipes, which ends the reading.
private fun Process.readLines(spec: ProcessSpec, onLine: (String) -> Unit): List<Thread> =
    listOfNotNull(inputStream, errorStream.takeUnless { spec.redirectErrorStream }).map { stream ->
        thread(isDaemon = true) { runCatching { stream.bufferedReader().forEachLine(onLine) } }
    }

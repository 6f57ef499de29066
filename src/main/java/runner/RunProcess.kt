package runner

import com.altatix.process.ProcessSpec
import com.altatix.process.builder
import com.altatix.process.stop
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/**
 * How a finished command went: its exit code and its output, of which [dropped] bytes past the
 * cache's cap were not kept.
 */
class ProcessOutcome(val exitCode: Int, val output: String, val dropped: Long) {
    val ok: Boolean get() = exitCode == 0
}

/**
 * Runs [spec] to its end, blocking, and keeps its standard output up to this cache's cap. Error
 * output is merged in only when the spec asks for it, and otherwise discarded, so the output
 * stays parseable. A program that does not finish within [timeout] is stopped.
 */
fun CommandCache.runProcess(spec: ProcessSpec, timeout: Duration): ProcessOutcome {
    val program = spec.command.first()
    val process = try {
        spec.builder()
            .apply { if (!spec.redirectErrorStream) redirectError(ProcessBuilder.Redirect.DISCARD) }
            .start()
    } catch (e: IOException) {
        throw ProcessErrors.NotFound(program, e)
    }
    val kept = ByteArrayOutputStream()
    var dropped = 0L
    // The output is read on its own thread so that the wait below can time out.
    val reader = thread(isDaemon = true, name = "runProcess $program") {
        val buffer = ByteArray(8192)
        process.inputStream.use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                val room = (maxBytes - kept.size()).coerceIn(0, read)
                kept.write(buffer, 0, room)
                dropped += read - room
            }
        }
    }
    try {
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            throw ProcessErrors.Timeout(program)
        }
        reader.join()
        return ProcessOutcome(process.exitValue(), kept.toString(Charsets.UTF_8), dropped)
    } finally {
        // Reached still running only on a timeout or an interrupt.
        if (process.isAlive) process.stop()
    }
}

package app.datasource

import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.tunnel.Via
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens tunnels to databases and keeps them alive.
 *
 * - **Open on first connect, close on request.** There is no idle timer. A tunnel lives
 *   until someone calls [closeSessions] for its connection.
 *
 * - **A single flight.** The first pool needing a tunnel opens it; every pool of the same
 *   connection arriving behind it waits, then is handed the same one.
 */
class TunnelManager(
    private val ways: Map<String, TunnelProcessFactory>,
    private val launcher: ProcessLauncher = DefaultProcessLauncher(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val waitLimit: Duration = 30.seconds,
) {
    private val sessions = ConcurrentHashMap<String, JobHandle>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * Makes sure there is a way, and points the connection through it.
     *
     * Returns the profile unchanged if there is no way, so a direct database pays no attention
     * to any of this.
     *
     * The lock is per key, so tunnels for different keys open independently, while pools of
     * one key that arrive together are shown the same tunnel. Only one of them may find no
     * session, and that one is the one that opens it.
     */
    suspend fun openTunnel(profile: ConnectionProfile): ConnectionProfile {
        val via = profile.via ?: return profile
        val port = profile.port ?: throw TunnelException("A tunnel needs the database's port.")

        // The connection id comes first so closeSessions can match by prefix, e.g. id 7 to db:5432
        // gives a key starting "7|" and ending "|db:5432". A change of host or port makes a new
        // key and a new tunnel.
        val key = "${profile.id}|$via|${profile.host}:$port"
        val lock = locks.computeIfAbsent(key, ::newLock)
        lock.withLock {
            // A session that has died since it was handed out must not be handed out again.
            val session = sessions[key]?.takeUnless(JobHandle::isDone)
                ?: openSession(via, profile.host, port).also { fresh ->
                    // Any session still stored under this key is replaced and closed.
                    sessions.put(key, fresh)?.cancel()
                }

            // The pool now dials the tunnel's local end, the loopback port from openSession.
            // tunnelledFrom keeps the real database host.
            return profile.copy(host = "127.0.0.1", port = session.localPort, tunnelledFrom = profile.host)
        }
    }

    private fun newLock(key: String): Mutex {
        return Mutex()
    }

    /**
     * Closes the ways belonging to one connection, and no one else's.
     *
     * Keys start with the connection's id — see [openTunnel].
     */
    fun closeSessions(prefix: String) {
        // The trailing "|" stops prefix "1" from matching keys of connection "12". The keys are
        // gathered before any removal.
        val gone = sessions.keys.filter { it.startsWith("$prefix|") }
        gone.forEach { key ->
            sessions.remove(key)?.cancel()
        }
    }

    private suspend fun openSession(via: Via, targetHost: String, targetPort: Int): JobHandle {
        val factory = ways[via.kind] ?: throw TunnelException(
            "Not a way through this app knows: ${via.kind}. It knows ${ways.keys.joinToString()}.",
        )

        val localPort = runInterruptible(Dispatchers.IO) { freePort() }
        val spec = factory.createProcessSpec(via, targetHost, targetPort, localPort)

        // The parent is the manager's job, so cancelling the manager ends every session, while the
        // supervisor keeps one session's failure from cancelling the others.
        val sessionScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        val state: JobState =
            try {
                launcher.launch(spec, sessionScope)
            } catch (e: ProcessException) {
                // Cancelling here means a failed launch leaves no scope behind.
                sessionScope.cancel()
                throw factory.describeFailure(via, listOf(e.message.orEmpty()), false)
            }

        // The last 40 lines of the process's output, handed back if the tunnel fails to open.
        val said = ConcurrentLinkedDeque<String>()
        val listening = sessionScope.launch {
            state.output().collect { line ->
                said.add(line.text)
                while (said.size > 40) {
                    said.pollFirst()
                }
            }
        }

        val started = TimeSource.Monotonic.markNow()

        while (true) {
            if (!state.isAlive) {
                // Give the reader a moment to pick up a last line that was in the pipe when the
                // process fell.
                withTimeoutOrNull(1.seconds) { listening.join() }
                break
            }

            // runInterruptible lets cancellation interrupt the blocking connect.
            if (runInterruptible(Dispatchers.IO) { isPortOpen(localPort) }) {
                return JobHandle(localPort = localPort, state = state, scope = sessionScope)
            }

            // This is checked after the port probe, so a tunnel that listens right at the limit is
            // still used. Each round can take about 750 ms (a 500 ms probe plus the pause), so the
            // limit can be overrun by that much.
            if (started.elapsedNow() > waitLimit) {
                sessionScope.cancel()
                throw factory.describeFailure(via, said.toList(), true)
            }

            // Not listening yet; try again after a short pause.
            delay(pollInterval)
        }

        // This is reached only when the process exited before it listened.
        sessionScope.cancel()
        throw factory.describeFailure(via, said.toList(), false)
    }

    companion object {
        private val pollInterval = 250.milliseconds

        /**
         * Asks the OS for a loopback port that is not taken right now.
         *
         * The port is only free at the moment of asking; something else may take it before
         * the tunnel listens on it.
         */
        private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use(ServerSocket::getLocalPort)

        /**
         * Whether something accepts connections on the loopback port, waiting at most 500 ms.
         */
        private fun isPortOpen(port: Int): Boolean =
            runCatching {
                // A refusal, a timeout or any other failure counts as not listening.
                Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500) }
            }.isSuccess
    }
}

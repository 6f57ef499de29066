package app.datasource

import java.net.InetSocketAddress
import java.net.Socket

// Checking whether something is already listening on a TCP port, obtained from `PortProbe.defaults`.
fun interface PortProbe {
    // Whether something is already listening on the given local port.
    fun open(port: Int): Boolean

    /**
     * Any failure to connect, whether refused or unanswered within 150 ms, reads as nothing
     * listening, so a slow listener counts as closed.
     */
    companion object {
        // The default implementation, which tries to connect to the port on 127.0.0.1.
        val defaults: PortProbe = PortProbe { port -> probePort(port) }

        // A probe that never finds anything open.
        private val nullProbe: PortProbe = PortProbe { false }

        // Whether anything accepts a TCP connection on the port within 150 ms.
        private fun probePort(port: Int): Boolean =
            runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 150) } }.isSuccess
    }
}

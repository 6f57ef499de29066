/*
 * Maps a failed connection attempt for a given engine to a coarse kind label plus a one-line
 * message. The exception and up to ten levels of its causes are searched for an SQL state and
 * vendor error code, a server exception's numeric code, and network or TLS exception types, which
 * feed one ordered when.
 */
package app.datasource

import com.altatix.datasource.engine.DatabaseEngine
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.sql.SQLException
import javax.net.ssl.SSLException
import redis.clients.jedis.exceptions.JedisAccessControlException

/**
 * Classifies a connectivity exception into a kind string paired with a short message.
 * The checks run in a fixed priority order; the first one that matches decides the kind.
 */
internal object ConnectionErrorClassifier {

    fun classify(engine: DatabaseEngine, error: Throwable): Pair<String, String?> {
        // Driver and tunnel errors return before the chain is walked, so they keep their own
        // message.
        if (error is EngineException && error.code == "DATABASE_DRIVER") {
            return "driver" to error.message
        }
        if (error is TunnelException) {
            return "tunnel" to error.message
        }

        // The chain starts with error itself and stops at the first null cause or after ten
        // entries, so a cyclic cause chain cannot loop forever.
        val chain = generateSequence(error, ::unwrapCause).take(10).toList()

        val sql = chain.firstNotNullOfOrNull { it as? SQLException }
        val sqlState = sql?.sqlState.orEmpty()
        val sqlErrorCode = sql?.errorCode ?: 0
        val server = chain.firstOrNull { it.javaClass.name == "com.clickhouse.client.api.ServerException" }
        // getCode is called reflectively; any failure, including a non-Int result, leaves
        // serverCode null, which matches no code branch.
        val serverCode = server?.let { runCatching { it.javaClass.getMethod("getCode").invoke(it) as Int }.getOrNull() }

        // First non-blank message line, preferring the server exception, then the cause chain.
        val message = (listOfNotNull(server) + chain)
            .firstNotNullOfOrNull { it.message?.lineSequence()?.firstOrNull()?.trim()?.takeIf { m -> m.isNotBlank() } }
            ?: error::class.simpleName
            ?: ""

        val kind = when {
            // SQLite always yields "file", whatever the exception.
            engine == DatabaseEngine.SQLITE -> "file"
            chain.any { it is SSLException || it is CertificateException } -> "tls"
            chain.any { it is JedisAccessControlException } -> "login"
            serverCode in setOf(516, 194, 192) -> "login"
            serverCode == 81 -> "database"
            // For example, sqlState "28P01" gives "login" even when the message names a host.
            sqlState.startsWith("28") || sqlErrorCode == 1045 -> "login"
            sqlState == "08004" && message.lowercase().contains("password") -> "login"
            sqlState == "08004" && message.lowercase().contains("authentication") -> "login"
            sqlState == "3D000" || sqlErrorCode == 1049 -> "database"
            chain.any {
                it is UnknownHostException ||
                    it is ConnectException ||
                    it is NoRouteToHostException ||
                    it is SocketTimeoutException
            } -> "address"
            // Remaining "08" states count as "tls" only if the message mentions ssl or
            // certificate.
            sqlState.startsWith("08") -> if (message.lowercase().contains("ssl") || message.lowercase().contains("certificate")) "tls" else "address"
            else -> "connect"
        }

        return kind to message
    }

    private fun unwrapCause(e: Throwable): Throwable? = e.cause
}

package app.datasource

import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.Tls
import javax.net.ssl.HttpsURLConnection
import redis.clients.jedis.DefaultJedisClientConfig
import redis.clients.jedis.HostAndPort
import redis.clients.jedis.Jedis
import redis.clients.jedis.SslOptions
import redis.clients.jedis.SslVerifyMode

/**
 * Opens a Redis connection for a target, applying its timeout, database, credentials
 * and TLS mode.
 */
object RedisConnector {

    fun connect(target: ConnectionTarget, timeoutSeconds: Int): Jedis {
        val profile = target.profile
        val config = DefaultJedisClientConfig.builder()
            .connectionTimeoutMillis(timeoutSeconds * 1000)
            .socketTimeoutMillis(timeoutSeconds * 1000)
            .database(profile.database.trim().toIntOrNull() ?: 0)
            .clientName("wtfcode")
            .apply {
                val user = profile.user.trim()
                if (user.isNotEmpty()) user(user)
                target.password?.let { password(it) }
                when (profile.tls) {
                    Tls.DISABLE -> Unit
                    // REQUIRE encrypts the connection but accepts any certificate.
                    Tls.REQUIRE -> sslOptions(SslOptions.builder().sslVerifyMode(SslVerifyMode.INSECURE).build())
                    Tls.VERIFY -> {
                        sslOptions(SslOptions.builder().sslVerifyMode(SslVerifyMode.FULL).build())
                        // VERIFY also checks the host name, using the JDK's default HTTPS
                        // verifier.
                        hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    }
                }
            }
            .build()
        val endpoint = HostAndPort(profile.host.ifBlank { "localhost" }, profile.port ?: 6379)
        // Connecting here makes a bad host or bad credentials fail now, not on the first command.
        return Jedis(endpoint, config).apply { connect() }
    }
}

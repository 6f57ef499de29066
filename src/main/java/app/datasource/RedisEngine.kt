/*
 * Checks a Redis connection request and turns it into a stored connection profile and a short
 * display label; it opens no connection itself. buildProfile resolves host, port and TLS through
 * ConnectionValidator, checks the database number, and runs the TLS check before the profile is
 * built. Any invalid input is reported through ConnectionValidator.fail.
 */
package app.datasource

import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineField
import com.altatix.datasource.engine.EngineInfo

/**
 * Redis: the database number defaults to 0 and must be 0 to 255.
 * User (ACL) and password are optional.
 */
class RedisEngine : ConnectionBuilder {

    override val engineInfo = EngineInfo(
        id = DatabaseEngine.REDIS,
        title = "Redis",
        apiVersion = 1,
        serverVersions = "6 and later, Valkey",
        defaultPort = 6379,
        fields = listOf(
            EngineField("host", "Host", required = true, placeholder = "localhost"),
            EngineField("port", "Port", placeholder = "6379"),
            EngineField("database", "Database number", placeholder = "0"),
            EngineField("user", "User (ACL)", placeholder = "default"),
            EngineField("password", "Password"),
            EngineField("tls", "TLS"),
        ),
        capabilities = listOf("browse", "commands", "write"),
    )

    override fun buildLabel(request: ConnectionRequest): String {
        val host = ConnectionValidator.resolveHost(request)
        // A database of " 3 " gives "Redis @ host/3". A blank value or "0" adds no suffix.
        val db = request.database.trim().takeIf { it.isNotEmpty() && it != "0" }?.let { "/$it" } ?: ""
        return "Redis @ $host$db"
    }

    override fun buildProfile(
        id: String,
        name: String,
        request: ConnectionRequest,
        createdAt: Long,
        updatedAt: Long,
    ): ConnectionProfile {
        val tls = ConnectionValidator.parseTls(request)
        val host = ConnectionValidator.resolveHost(request)
        val port = ConnectionValidator.resolvePort(request, engineInfo.defaultPort)
        // A blank database becomes "0", and the trimmed string, not the parsed number, is what
        // gets stored.
        val database = request.database.trim().ifEmpty { "0" }
        // Only the failure matters here: "16" passes, while "256", "-1" or "a" fail.
        database.toIntOrNull()?.takeIf { it in 0..255 }
            ?: ConnectionValidator.fail("A Redis database is a number, 0 to 255.")
        ConnectionValidator.requireVerifiedTls(host, tls)
        return ConnectionProfile(
            id = id,
            name = name,
            engine = engineInfo.id,
            host = host,
            port = port,
            database = database,
            user = request.user.trim(),
            tls = tls,
            writes = request.writes,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
    }
}

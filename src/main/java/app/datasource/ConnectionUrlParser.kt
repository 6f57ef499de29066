package app.datasource

import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.DatabaseEngine
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal object ConnectionUrlParser {
    /**
     * Matched against the lowercased input, so "Data.DB" counts too; only the end of the string is
     * checked.
     */
    val SQLITE_FILE_PATTERN = Regex("""\.(db|sqlite|sqlite3|db3)$""")

    fun parseConnectionString(input: String): ConnectionRequest? {
        // Whitespace goes first, then quotes at either end, so a value pasted inside quotes still
        // parses.
        val trimmed = input.trim().trim('"', '\'')
        if (trimmed.isEmpty()) return null
        val lower = trimmed.lowercase()
        // SQLite comes first because a bare path such as "data.db" has no scheme to match below.
        parseSqlite(trimmed, lower)?.let { return it }
        val url = lower.removePrefix("jdbc:")
        val engine = when {
            url.startsWith("postgres://") || url.startsWith("postgresql://") -> DatabaseEngine.POSTGRESQL
            url.startsWith("mysql://") || url.startsWith("mysql+") -> DatabaseEngine.MYSQL
            url.startsWith("mariadb://") -> DatabaseEngine.MARIADB
            url.startsWith("cockroachdb://") -> DatabaseEngine.COCKROACHDB
            url.startsWith("redis://") || url.startsWith("rediss://") || url.startsWith("valkey://") -> DatabaseEngine.REDIS
            // Cutting the original string to the length of `url` keeps the user's casing but
            // drops any "jdbc:" prefix.
            url.startsWith("sqlserver://") || url.startsWith("mssql://") -> return parseSqlServer(trimmed.substring(trimmed.length - url.length))
            url.startsWith("clickhouse") -> return parseClickHouse(trimmed.substring(trimmed.length - url.length))
            else -> return null
        }
        // Swap the scheme for a neutral one so URI parses every engine's form alike
        val uri = try {
            URI(trimmed.substring(trimmed.length - url.length).replaceFirst(Regex("""^[a-z+]+://"""), "db://"))
        } catch (_: Throwable) {
            return null
        }
        // Keys are decoded and lowercased, values only decoded; an item without '=' is dropped,
        // and for a repeated key the last one wins.
        val configuredQuery = uri.rawQuery.orEmpty().split('&').mapNotNull {
            val item = it.split('=', limit = 2)
            if (item.size == 2) urlDecode(item[0]).lowercase() to urlDecode(item[1]) else null
        }.toMap()
        // URI reads an authority whose host is no plain domain name, such as "pg_main:5432" with an
        // underscore, as one whole: then the user, host and port are taken from it here. A "+" in
        // the user info is itself, not a space.
        val credential = (uri.rawUserInfo ?: uri.rawAuthority?.substringBeforeLast('@', "")?.ifEmpty { null })
            ?.replace("+", "%2B")?.split(':', limit = 2)
        // Text after the last '@', so "u:p@h:5432" gives "h:5432"; with no '@' it is the whole
        // authority.
        val hostPort = uri.rawAuthority?.substringAfterLast('@').orEmpty()
        // Brackets come off IPv6 hosts such as "[::1]"; when URI found no host, the text before
        // the first ':' is used, and an empty result becomes localhost.
        val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: hostPort.substringBefore(':').ifEmpty { "localhost" }
        val tlsValue = configuredQuery["sslmode"]?.lowercase() ?: configuredQuery["ssl-mode"]?.lowercase()
        val tlsFallback = when {
            configuredQuery["ssl"] == "true" || url.startsWith("rediss://") -> "require"
            else -> "disable"
        }
        // sslmode=verify-full gives "verify"; sslmode=prefer falls to the fallback, so without
        // ssl=true or rediss it is "disable".
        val tls = when (tlsValue) {
            "verify-full", "verify-ca", "verify_ca", "verify_identity" -> "verify"
            "required", "require" -> "require"
            else -> tlsFallback
        }
        // A path of "/app%20db" decodes to "app db"; an empty path for Redis means logical
        // database "0".
        val databaseName = urlDecode(uri.rawPath.orEmpty().removePrefix("/")).ifEmpty {
            if (engine == DatabaseEngine.REDIS) "0" else ""
        }
        // For example "shop @ db.local"; with no database it is just the host.
        val label = listOf(databaseName, host).filter { it.isNotBlank() }.joinToString(" @ ")
        // The port comes from URI when it parsed the authority, otherwise from the text after ':';
        // a non-number leaves it null. Credentials in the URL win over the user, username and
        // password query keys.
        return ConnectionRequest(
            name = label,
            engine = engine.id,
            host = host,
            port = uri.port.takeIf { it > 0 } ?: hostPort.substringAfter(':', "").toIntOrNull(),
            database = databaseName,
            user = credential?.getOrNull(0)?.let(::urlDecode) ?: configuredQuery["user"] ?: configuredQuery["username"].orEmpty(),
            password = credential?.getOrNull(1)?.let(::urlDecode) ?: configuredQuery["password"],
            tls = tls,
        )
    }

    private fun parseSqlite(input: String, lower: String): ConnectionRequest? {
        val value = when {
            lower.startsWith("jdbc:sqlite:") -> input.substring(12)
            lower.startsWith("sqlite:///") -> input.substring(10)
            lower.startsWith("sqlite://") -> input.substring(9)
            lower.startsWith("file:") -> input.substring(5)
            // A bare path counts only when it ends in a SQLite extension and has no scheme
            // separator.
            SQLITE_FILE_PATTERN.containsMatchIn(lower) && !lower.contains("://") -> input
            else -> return null
        }.substringBefore('?')
        // Query text after '?' is cut off first, so "file:?mode=ro" is blank and returns null.
        if (value.isBlank()) return null
        return ConnectionRequest(
            name = value.substringAfterLast('/'),
            engine = DatabaseEngine.SQLITE.id,
            database = value,
        )
    }

    private fun parseSqlServer(input: String): ConnectionRequest? {
        if (input.lowercase().startsWith("mssql://")) {
            return parseConnectionString("postgres://${input.substringAfter("://")}")
                ?.copy(engine = DatabaseEngine.SQLSERVER.id)
        }
        val body = input.substringAfter("://")
        val endpoint = body.substringBefore(';')
        // Keys are trimmed and lowercased, so "databaseName" matches; values keep their case, so
        // encrypt must be exactly "true".
        val options = body.substringAfter(';', "").split(';').mapNotNull {
            val parts = it.split('=', limit = 2)
            if (parts.size == 2) parts[0].trim().lowercase() to parts[1].trim() else null
        }.toMap()
        // The host stops at ':' or at a '\' instance name: "db\SQLEXPRESS:1433" gives host "db"
        // and port 1433.
        val host = endpoint.substringBefore(':').substringBefore('\\').ifBlank { "localhost" }
        val databaseName = options["databasename"] ?: options["database"].orEmpty()
        // encrypt=true with trustServerCertificate=true gives "require", encrypt=true alone gives
        // "verify", and anything else gives "disable".
        return ConnectionRequest(
            name = listOf(databaseName, host).filter(String::isNotBlank).joinToString(" @ "),
            engine = DatabaseEngine.SQLSERVER.id,
            host = host,
            port = endpoint.substringAfter(':', "").toIntOrNull(),
            database = databaseName,
            user = options["user"] ?: options["username"].orEmpty(),
            password = options["password"],
            tls = if (options["encrypt"] == "true") if (options["trustservercertificate"] == "true") "require" else "verify" else "disable",
        )
    }

    private fun parseClickHouse(input: String): ConnectionRequest? {
        val lowerInput = input.lowercase()
        // Both the '+' and ':' separators mark HTTPS.
        val secure = lowerInput.startsWith("clickhouse+https://") || lowerInput.startsWith("clickhouse:https://")
        val urlBody = when {
            lowerInput.startsWith("clickhouse://") -> input.substring(13)
            lowerInput.startsWith("clickhouse+http://") || lowerInput.startsWith("clickhouse:http://") || secure -> input.substring(input.indexOf("://") + 3)
            else -> return null
        }
        // Any TLS mode from the query other than disable, or an https scheme, becomes "verify".
        return parseConnectionString("postgres://$urlBody")?.let {
            it.copy(
                engine = DatabaseEngine.CLICKHOUSE.id,
                tls = if (secure || it.tls != "disable") "verify" else "disable",
            )
        }
    }

    /**
     * This turns '+' into a space, which is why '+' in user info is escaped before it gets here.
     */
    private fun urlDecode(value: String): String =
        URLDecoder.decode(value, StandardCharsets.UTF_8)
}

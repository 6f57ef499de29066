package com.altatix.datasource.discover

import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.DatabaseEngine

/**
 * The database images the Docker discovery path recognizes.
 *
 * Each entry describes a database engine by **how image names reference it**
 * ([Image.words]), where it listens ([Image.port]), and how its env vars map
 * onto a [ConnectionRequest].
 */
object DatabaseImages {

    /**
     * Which database engine a container is and how its env-var values map onto
     * a [ConnectionRequest]. Values are read by an **ordered list** of
     * candidate variable names ([user]/[password]/[database]/[rootPassword]) —
     * first one present wins.
     */
    data class Image(
        val engine: DatabaseEngine,
        /**
         * Image reference words — a container whose image reference contains
         * any of these is treated as this engine.
         */
        val words: List<String>,
        val port: Int,
        /** Candidate env vars for the user, first present wins. */
        val user: List<String>,
        /** Superuser fallback when the user var is absent — the engine's own convention (not in env). */
        val defaultUser: String,
        /** Candidate env vars for the password, first present wins. */
        val password: List<String>,
        /** Candidate env vars for the database, first present wins. */
        val database: List<String>,
        /** Candidate env vars for the root/superuser password, first present wins. */
        val rootPassword: List<String> = emptyList(),
        /** Engine's own default when no database var resolved; receives the resolved user. */
        val defaultDatabase: (user: String) -> String = { "" },
    )

    /** Resolve the [Image] a container belongs to from its image [ref], or `null`. */
    fun findImage(ref: String): Image? {
        val haystack = ref.lowercase()
        // Any word found anywhere in the lowercased reference matches, including inside the
        // registry path or tag. The first entry in images wins, so "bitnami/postgresql" resolves
        // to POSTGRESQL through "postgres".
        return images.firstOrNull { image -> image.words.any { haystack.contains(it) } }
    }

    /** Whether the repository name of the image [ref] is one of [service]'s words. */
    fun matchesImage(ref: String, service: Image): Boolean {
        // Strip the digest, then the path, then the tag, in that order, because a registry port
        // also contains ':'. For example, "registry:5000/postgres:16@sha256:ab" becomes
        // "postgres".
        val repo = ref.lowercase().substringBefore('@')
            .substringAfterLast('/').substringBefore(':')
        // This is an exact match against the words, unlike the substring test in findImage, so
        // "postgresql" does not match here.
        return repo in service.words
    }

    /**
     * Build a [ConnectionRequest] for [image] from resolved env values [params],
     * pointed at `localhost` [port]. Reads each value via the ordered candidate
     * lists — the user defaults to the engine's own convention only when no user
     * var resolved, the database to the env var else the engine's own default,
     * and the password to the user's password var (only when a user var resolved),
     * then the root/superuser var, then the generic password var. An empty
     * password is treated as none.
     */
    fun buildRequest(
        image: Image,
        params: Map<String, String>,
        port: Int,
    ): ConnectionRequest {
        // The first key present in params wins, even if its value is empty. An empty MYSQL_USER
        // therefore gives user "" rather than falling back to defaultUser.
        val userVar = image.user.firstNotNullOfOrNull { params[it] }
        val user = userVar ?: image.defaultUser
        // The user's own password var is read only when a user var resolved. Otherwise the user is
        // the superuser default, so the root password is tried before the generic password var.
        // SQL Server has empty user and password lists, so only its sa vars can supply a password.
        val password = (if (userVar != null) image.password.firstNotNullOfOrNull { params[it] } else null)
            ?: image.rootPassword.firstNotNullOfOrNull { params[it] }
            ?: image.password.firstNotNullOfOrNull { params[it] }
        // The default receives the resolved user, not defaultUser. POSTGRES_USER=app with no
        // POSTGRES_DB gives database "app". Images without a defaultDatabase get "".
        val database = image.database.firstNotNullOfOrNull { params[it] }
            ?: image.defaultDatabase(user)
        // The host is always localhost and the port is the caller's, not image.port. Only the
        // password has empty mapped to null, so an empty user or database passes through as "".
        return ConnectionRequest(
            engine = image.engine.id,
            host = "localhost",
            port = port,
            database = database,
            user = user,
            password = password?.ifEmpty { null },
        )
    }

    /** CockroachDB's default database is `defaultdb`, independent of user. */
    private fun cockroachDefaultDatabase(user: String) = "defaultdb"

    /** ClickHouse's default database is literally `default`, independent of user. */
    private fun clickhouseDefaultDatabase(user: String) = "default"

    /** Redis defaults to database `0`. */
    private fun redisDefaultDatabase(user: String) = "0"

    /** Postgres defaults a missing database name to the username. */
    private fun postgresDefaultDatabase(user: String) = user

    /**
     * Known images, matched by [Image.words]; the first matching entry wins,
     * so the **order matters**.
     */
    private val images = listOf(
        // MariaDB — before MySQL.
        Image(
            engine = DatabaseEngine.MARIADB,
            words = listOf("mariadb"),
            port = 3306,
            user = listOf("MARIADB_USER", "MYSQL_USER"),
            defaultUser = "root",
            password = listOf("MARIADB_PASSWORD", "MYSQL_PASSWORD"),
            database = listOf("MARIADB_DATABASE", "MYSQL_DATABASE"),
            rootPassword = listOf("MARIADB_ROOT_PASSWORD", "MYSQL_ROOT_PASSWORD"),
        ),
        // MySQL / Percona.
        Image(
            engine = DatabaseEngine.MYSQL,
            words = listOf("mysql", "percona"),
            port = 3306,
            user = listOf("MYSQL_USER"),
            defaultUser = "root",
            password = listOf("MYSQL_PASSWORD"),
            database = listOf("MYSQL_DATABASE"),
            rootPassword = listOf("MYSQL_ROOT_PASSWORD"),
        ),
        // CockroachDB.
        Image(
            engine = DatabaseEngine.COCKROACHDB,
            words = listOf("cockroach"),
            port = 26257,
            user = listOf("COCKROACH_USER"),
            defaultUser = "root",
            password = listOf("COCKROACH_PASSWORD"),
            database = listOf("COCKROACH_DATABASE"),
            defaultDatabase = ::cockroachDefaultDatabase,
        ),
        // SQL Server / Azure SQL Edge — only the `sa` password is read from env.
        Image(
            engine = DatabaseEngine.SQLSERVER,
            words = listOf("mssql", "azure-sql-edge"),
            port = 1433,
            user = emptyList(),
            defaultUser = "sa",
            password = emptyList(),
            database = emptyList(),
            rootPassword = listOf("MSSQL_SA_PASSWORD", "SA_PASSWORD"),
        ),
        // ClickHouse — default user `default`, default db `default`.
        Image(
            engine = DatabaseEngine.CLICKHOUSE,
            words = listOf("clickhouse", "clickhouse-server"),
            port = 8123,
            user = listOf("CLICKHOUSE_USER"),
            defaultUser = "default",
            password = listOf("CLICKHOUSE_PASSWORD"),
            database = listOf("CLICKHOUSE_DB"),
            defaultDatabase = ::clickhouseDefaultDatabase,
        ),
        // Redis / Valkey / KeyDB — empty default username, db 0.
        Image(
            engine = DatabaseEngine.REDIS,
            words = listOf("redis", "valkey", "keydb"),
            port = 6379,
            user = listOf("REDIS_USERNAME"),
            defaultUser = "",
            password = listOf("REDIS_PASSWORD", "VALKEY_PASSWORD"),
            database = emptyList(),
            defaultDatabase = ::redisDefaultDatabase,
        ),
        // Also matches postgis / timescale / pgvector / bitnami/postgresql.
        Image(
            engine = DatabaseEngine.POSTGRESQL,
            words = listOf("postgres", "postgis", "timescale", "pgvector"),
            port = 5432,
            user = listOf("POSTGRES_USER"),
            defaultUser = "postgres",
            password = listOf("POSTGRES_PASSWORD"),
            database = listOf("POSTGRES_DB"),
            defaultDatabase = ::postgresDefaultDatabase,
        ),
    )
}

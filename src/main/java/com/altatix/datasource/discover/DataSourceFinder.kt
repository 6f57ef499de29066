/*
 * Finds database connections for a project folder and turns each one into a Found record with a
 * short hash id. findAll drives the work: it collects containers first, then reads project files
 * through one reader per format (.env, compose, Spring application config, SQLite). It then sets
 * each project entry's running state from container ports and port probes, and finally probes
 * default ports that no entry covers yet. Every reader goes through foundFrom, which hashes
 * engine, host, port, database and user into the id. A fixed precedence order before the id dedup
 * decides which entry survives when the same connection appears more than once.
 */
package com.altatix.datasource.discover

import app.datasource.ConnectionUrlParser
import app.datasource.EngineRegistry
import app.datasource.LocalHostChecker
import app.datasource.PortProbe
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.DatabaseEngine
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.name

/**
 * Looks for databases a project folder points at: connection settings in its `.env`, compose and
 * Spring files, SQLite files, Docker containers and database ports answering on localhost.
 *
 * `running` is `true` for containers and open ports. For project entries on this machine it tells
 * whether their port answers, and it stays `null` where that can't be told.
 */
class DataSourceFinder(
    private val root: () -> Path?,
    private val docker: DockerDatabases = DockerDatabases(),
    private val ports: PortProbe = PortProbe.defaults,
    private val engines: EngineRegistry = EngineRegistry(),
) {
    /** Every database connection found, with the password seen for that exact connection (if any).
     * Files that can't be read or parsed give no result. */
    fun findAll(): List<Found> {
        // Containers are split into those started from this folder and all others; both kinds
        // count as live ports below.
        val (insideContainers, otherContainers) = containerFounds()
        // The ports published by listed containers, so a project entry on one of them counts as
        // running without a probe.
        val liveHostPorts = (insideContainers + otherContainers)
            .mapNotNull { it.source.port }.toSet()
        // Project entries get their running flag here, set to true, false or null by runningState.
        val project = walkProject().map { found ->
            found.copy(source = found.source.copy(running = runningState(found.source, liveHostPorts)))
        }
        // Only loopback entries tell which local ports are already accounted for.
        val running = (project + insideContainers + otherContainers)
            .filter { LocalHostChecker.isLoopback(it.source.host) }
        // Default ports in this set are not probed; for example, a compose entry on 5432
        // suppresses the generic "something answers on localhost:5432" entry.
        val covered = running.mapNotNull { it.source.port }.toSet()
        // Remaining default ports are probed in table order. An open port becomes a blank-user
        // entry for the engine that the table maps it to, whatever actually answers on it.
        val listening = defaultPorts
            .filter { (port, _) -> port !in covered && ports.open(port) }
            .map { (port, engine) ->
                foundFrom(
                    ConnectionRequest(engine = engine.id, host = "localhost", port = port, user = ""),
                    "this machine",
                    null,
                    "something answers on localhost:$port"
                ).let { it.copy(source = it.source.copy(running = true)) }
            }
        // Precedence: folder containers - project entries not seen stopped - outside containers -
        // live port - project entries seen stopped. distinctBy keeps the first of identical ids;
        // walkProject is already example-last.
        val splitProject = project.partition { it.source.running != false }
        // Example: a .env entry and an outside container with the same engine, host, port,
        // database and user share an id. If the .env entry is not known to be stopped, it comes
        // first and wins; if it is, the container wins.
        return (insideContainers + splitProject.first + otherContainers + listening + splitProject.second)
            .distinctBy { it.source.id }
    }

    // For a non-SQLite source on this machine: whether its port is held by a container or answers
    // now. Null when that can't be told.
    private fun runningState(source: FoundSource, livePorts: Set<Int>): Boolean? {
        // An entry without a port gives null.
        val port = source.port ?: return null
        // SQLite and non-loopback hosts give null, because a local probe says nothing about them.
        return if (source.engine != DatabaseEngine.SQLITE && LocalHostChecker.isLoopback(source.host)) {
            // A container's port answers true without opening a connection.
            port in livePorts || ports.open(port)
        } else null
    }

    /**
     * Matched in full against the lowercased file name, e.g. compose.yml, docker-compose.yaml or
     * compose.override.yml.
     */
    private val composeFileName = Regex("(docker-)?compose(\\.[\\w-]+)?\\.ya?ml")

    private fun containerFounds(): Pair<List<Found>, List<Found>> {
        // The current root is passed on as is, including null.
        val found = docker.findContainers(root())
        // first holds the containers marked inFolder, second all others.
        val split = found.partition { it.inFolder }
        fun toFound(c: DockerDatabases.Container): Found {
            // The file column carries "docker: name" and there is no line number, since the
            // evidence is a container rather than a file.
            val f = foundFrom(
                DatabaseImages.buildRequest(c.kind, c.env, c.port),
                "docker: ${c.name}",
                null,
                "the running container ${c.name} (${c.image}) on port ${c.port}" +
                    (if (c.inFolder) ", started from this folder" else "")
            )
            // A listed container is running.
            return f.copy(source = f.source.copy(running = true))
        }
        // Within each list, the order is the order findContainers returned.
        return split.first.map(::toFound) to split.second.map(::toFound)
    }

    /**
     * With no root set this returns nothing. Otherwise it returns the entries of every matching
     * file, deduplicated by id.
     */
    private fun walkProject(): List<Found> {
        val folder = root() ?: return emptyList()
        // Up to 7 levels deep and 20 000 files; build, dependency and tool folders are skipped.
        // Links to folders are not followed, and a folder that can't be read, such as a database
        // volume owned by another user, is passed over.
        return folder.toFile().walkTopDown().maxDepth(7).onEnter { !Files.isSymbolicLink(it.toPath()) }.let { paths ->
            paths.map { it.toPath() }
                .filter { path ->
                    val rel = folder.relativize(path)
                    // Every component of the relative path is checked, so a file anywhere under
                    // node_modules is dropped. The walk still enters those folders, and the 20 000
                    // cap counts only the files that are kept.
                    rel.none { it.name in skipDirs } && Files.isRegularFile(path)
                }
                .take(20_000)
                .toList()
        }.flatMap { file ->
            val rel = folder.relativize(file).toString().replace('\\', '/')
            // Lowercased so names like .ENV or Docker-Compose.YML match the checks below.
            val name = file.name.lowercase()
            // A read or parse error drops only this file's entries; the walk goes on.
            runCatching {
                when {
                    // The first matching branch wins; .env.local and .env.production count as env
                    // files.
                    name == ".env" || name.startsWith(".env.") -> fromEnvFile(file, rel)
                    composeFileName.matches(name) -> fromComposeFile(file, rel)
                    // Covers application.properties, application-dev.yml and similar.
                    name.startsWith("application") && (name.endsWith(".properties")
                        || name.endsWith(".yml") || name.endsWith(".yaml")) ->
                        fromSpringConfig(file, rel)
                    // A name match is not enough: fromSqliteFile also checks the file header.
                    ConnectionUrlParser.SQLITE_FILE_PATTERN.containsMatchIn(name) -> fromSqliteFile(file, rel)
                    else -> emptyList()
                }
            }.getOrDefault(emptyList())
        }
            // Example/sample variants last, so on an identical connection the real file survives
            // the id dedup.
            .sortedBy { it.source.file.contains("example") || it.source.file.contains("sample") }
            .distinctBy { it.source.id }
    }

    /**
     * The file's lines are parsed once into vars, then two passes read connections from it.
     */
    private fun fromEnvFile(file: Path, relPath: String): List<Found> {
        // The map keeps insertion order; a repeated key overwrites the value and line but keeps
        // its first position.
        val vars = LinkedHashMap<String, Pair<String, Int>>() // key -> (value, 1-based line)
        Files.readAllLines(file).forEachIndexed { index, raw ->
            val line = raw.trim().removePrefix("export ").trim()
            // Comment lines and lines without '=' are skipped.
            if (line.startsWith("#") || '=' !in line) return@forEachIndexed
            // The line is split at the first '=', so a value may itself contain '='.
            val key = line.substringBefore('=').trim()
            // Example: DB_PASSWORD="s3cret" # dev gives s3cret; a '#' without a space before it
            // stays in the value.
            val value = line.substringAfter('=').trim()
                .substringBefore(" #").trim().trim('"', '\'')
            // The stored line number is 1-based.
            if (key.isNotEmpty()) vars[key] = value to index + 1
        }
        // Pass 1: any *_URL / *_DSN variable holding a database connection string.
        val fromUrls = vars
            .filter {
                (it.key.uppercase().contains("URL") || it.key.uppercase().contains("DSN")) &&
                    ConnectionUrlParser.parseConnectionString(it.value.first) != null
            }
            .mapNotNull { (key, valueLine) ->
                val request = ConnectionUrlParser.parseConnectionString(valueLine.first)
                    ?: return@mapNotNull null
                // One entry per matching variable, each at its own line; DATABASE_URL and
                // REPLICA_URL give two entries.
                foundFrom(request, relPath, valueLine.second, "$key in $relPath")
            }
        // Pass 2: DB_*/POSTGRES_*/MYSQL_* host/port/database/user/password groups.
        val fromGroups = envGroups.mapNotNull { variables ->
            val host = variables.host.firstNotNullOfOrNull { vars[it] }
            // The first listed name that is present wins, e.g. POSTGRES_DB before PGDATABASE.
            val database = variables.database.firstNotNullOfOrNull { vars[it] }
            val user = variables.user.firstNotNullOfOrNull { vars[it] }
            // A group needs a database or a user; a host or password on its own gives no entry.
            if (database == null && user == null) return@mapNotNull null
            // Only the DB_* group has no fixed engine.
            val engine = variables.engine ?: run {
                // Generic group: honor DB_CONNECTION when it names a supported engine.
                val conn = vars["DB_CONNECTION"]?.first?.lowercase()
                // A missing or unrecognised DB_CONNECTION, such as sqlite, drops the DB_* group
                // entirely.
                when (conn) {
                    "postgresql", "pgsql", "postgres" -> DatabaseEngine.POSTGRESQL
                    "mysql" -> DatabaseEngine.MYSQL
                    "mariadb" -> DatabaseEngine.MARIADB
                    "sqlserver", "sqlsrv", "mssql" -> DatabaseEngine.SQLSERVER
                    "clickhouse" -> DatabaseEngine.CLICKHOUSE
                    else -> return@mapNotNull null
                }
            }
            // Example: only POSTGRES_DB=app gives localhost, database app and user postgres. The
            // port stays null, and foundFrom later fills in 5432. A non-numeric port also becomes
            // null.
            val request = ConnectionRequest(
                engine = engine.id,
                host = host?.first ?: "localhost",
                port = variables.port.firstNotNullOfOrNull { vars[it] }?.first?.toIntOrNull(),
                database = database?.first ?: "",
                user = user?.first ?: variables.defaultUser ?: "",
                password = variables.password.firstNotNullOfOrNull { vars[it] }?.first
                    ?.takeIf { it.isNotEmpty() },
            )
            // Report the line of the database variable, else that of the user variable.
            val evidence = database ?: user!!
            // By the check above, user is non-null whenever database is null.
            foundFrom(request, relPath, evidence.second, "${variables.label} in $relPath")
        }
        // URL entries come first, so when both passes describe the same connection the walk's
        // dedup keeps the URL one.
        return fromUrls + fromGroups
    }

    private fun fromComposeFile(file: Path, relPath: String): List<Found> {
        val root = yamlMapper.readTree(file.toFile())
        // A compose file without a services key gives nothing.
        val services = root["services"] ?: return emptyList()
        // ${VAR} references resolve against the .env sitting next to the compose file.
        val envFile = file.resolveSibling(".env")
        // readEnvFile uses the same line rules as fromEnvFile, but a repeated key keeps its last
        // value.
        val vars = if (Files.isRegularFile(envFile)) readEnvFile(envFile) else emptyMap()
        // Read as raw text only to find each service's line number.
        val lines = Files.readAllLines(file)
        return services.properties().mapNotNull { (serviceName, service) ->
            val image = service["image"]?.asString().orEmpty()
            // Services whose image is not a known database image are skipped.
            val known = DatabaseImages.findImage(image) ?: return@mapNotNull null
            // Environment values are expanded against the sibling .env before the request is
            // built.
            val env = parseEnvironment(service["environment"])
                .mapValues { (_, value) -> expandVariables(value, vars) }
            // A service that publishes no host port for the image's internal port is skipped.
            val hostPort = findPublishedPort(service["ports"], known.port, vars)
                ?: return@mapNotNull null
            val request = DatabaseImages.buildRequest(known, env, hostPort)
            // The line is the first one whose trimmed text starts with "name:", which may be a
            // different key of the same name; it is null when no line matches.
            val lineNumber = lines.indexOfFirst { it.trim().startsWith("$serviceName:") }
                .takeIf { it >= 0 }?.plus(1)
            foundFrom(
                request,
                relPath,
                lineNumber,
                "the $serviceName service in $relPath, on port $hostPort"
            )
        }
    }

    private fun fromSpringConfig(file: Path, relPath: String): List<Found> {
        val properties: Map<String, String>
        // Plain key=value lines only; with a repeated key, associate keeps the last one.
        if (file.name.endsWith(".properties")) {
            properties = Files.readAllLines(file)
                .filter { '=' in it && !it.trimStart().startsWith("#") }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        } else {
            // path yields a missing node instead of null when spring or datasource is absent, so
            // the lookups below just return null.
            val datasource = yamlMapper.readTree(file.toFile()).path("spring").path("datasource")
            // The YAML keys are rebuilt in dotted form so both formats share the lookups below.
            properties = listOf("url", "username", "password").mapNotNull { key ->
                datasource[key]?.asString()?.let { "spring.datasource.$key" to it }
            }.toMap()
        }
        // A file without a datasource url gives nothing; so does a URL the parser rejects.
        val url = properties["spring.datasource.url"] ?: return emptyList()
        val jdbcUrl = unwrapPlaceholder(url) // ${DB_URL:jdbc:...} default -> the default value
        val base = ConnectionUrlParser.parseConnectionString(jdbcUrl) ?: return emptyList()
        // && binds tighter than ||: the first line containing both "url" and "datasource", or
        // starting with "url:".
        val urlLine = Files.readAllLines(file).indexOfFirst {
            it.contains("url") && it.contains("datasource") || it.trim().startsWith("url:")
        }
        // username/password may be ${SPRING_DATASOURCE_USERNAME:default} - fall back to the URL's.
        val request = base.copy(
            user = properties["spring.datasource.username"]?.let(::unwrapPlaceholder) ?: base.user,
            password = properties["spring.datasource.password"]?.let(::unwrapPlaceholder)
                ?: base.password,
        )
        // At most one entry per Spring file.
        return listOf(foundFrom(request, relPath, urlLine.takeIf { it >= 0 }?.plus(1), "spring.datasource in $relPath"))
    }

    private fun fromSqliteFile(file: Path, relPath: String): List<Found> {
        // Verify the SQLite magic header.
        Files.newInputStream(file).use { input ->
            val header = ByteArray(sqliteMagic.size)
            // Files shorter than the header, or with a different header, give nothing; use closes
            // the stream before the entry is built.
            if (input.readNBytes(header, 0, header.size) < header.size ||
                !header.contentEquals(sqliteMagic)
            ) return emptyList()
        }
        // The database is the path relative to the project root, not an absolute path.
        return listOf(
            foundFrom(
                ConnectionRequest(engine = DatabaseEngine.SQLITE.id, database = relPath),
                relPath,
                null,
                "a SQLite file"
            )
        )
    }

    private fun foundFrom(
        request: ConnectionRequest,
        file: String,
        line: Int?,
        evidence: String
    ): Found {
        // An engine id that fromId can't resolve throws. Inside walkProject that drops only the
        // file, but from containerFounds or findAll the exception propagates.
        val engine = DatabaseEngine.fromId(request.engine)!!
        // SQLite gets no host; any other engine with a blank host gets localhost.
        val host = if (engine == DatabaseEngine.SQLITE) ""
            else request.host.ifBlank { "localhost" }
        val label = engines.findEngine(engine).buildLabel(request)
        // The id is the first 6 digest bytes as 12 hex characters. The password is not hashed, so
        // the same connection with different passwords collapses. The port is hashed as given, so
        // an entry without a port and one with the default port get different ids.
        val id = MessageDigest.getInstance("SHA-256")
            .digest("${engine.id}|$host|${request.port ?: ""}|${request.database}|${request.user}"
                .toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
        // The port falls back to the engine's entry in defaultPorts, then to 3306 for MariaDB,
        // which has no entry there, and otherwise stays null.
        return Found(
            source = FoundSource(
                id = id,
                engine = engine,
                name = label,
                host = host,
                port = if (engine == DatabaseEngine.SQLITE) null
                    else request.port
                        ?: defaultPorts.firstOrNull { it.second == engine }?.first
                        ?: if (engine == DatabaseEngine.MARIADB) 3306 else null,
                database = request.database,
                user = request.user,
                passwordFound = !request.password.isNullOrEmpty(),
                file = file,
                line = line,
                why = evidence,
            ),
            password = request.password?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Returns values without line numbers, for ${VAR} expansion in compose files.
     */
    private fun readEnvFile(file: Path): Map<String, String> =
        Files.readAllLines(file).mapNotNull { raw ->
            val line = raw.trim().removePrefix("export ").trim()
            if (line.startsWith("#") || '=' !in line) return@mapNotNull null
            line.substringBefore('=').trim() to line.substringAfter('=').trim().substringBefore(" #").trim().trim('"', '\'')
        }.toMap()

    /**
     * Handles both compose forms: a list of "KEY=VALUE" strings or a map; a null map value becomes
     * an empty string.
     */
    private fun parseEnvironment(node: JsonNode?): Map<String, String> = when {
        node == null || node.isNull -> emptyMap()
        // List items without '=' are dropped.
        node.isArray -> node.mapNotNull { item ->
            val pair = item.asString() ?: return@mapNotNull null
            if ('=' !in pair) null else pair.substringBefore('=') to pair.substringAfter('=')
        }.toMap()
        else -> node.properties().associate { (k, v) -> k to (if (v.isNull) "" else v.asString()) }
    }

    // $VAR, ${VAR}, ${VAR-default} and ${VAR:-default}; an unknown variable takes the default,
    // else the empty string.
    private fun expandVariables(value: String, vars: Map<String, String>): String =
        envVarPattern.replace(value) { match ->
            val name = match.groups[1]?.value ?: match.groups[3]?.value ?: ""
            // Group 1 is a braced name and group 3 a bare one. Example with no vars:
            // "${PORT:-5433}" gives 5433, and "$PORT" gives an empty string.
            vars[name] ?: match.groups[2]?.value ?: ""
        }

    /** Host port published for the service's internal `targetPort` (short or long compose form). */
    private fun findPublishedPort(
        ports: JsonNode?,
        targetPort: Int,
        vars: Map<String, String>
    ): Int? {
        // A missing or non-list ports value gives null.
        if (ports == null || !ports.isArray) return null
        for (mapping in ports) {
            if (mapping.isObject) {
                val published = mapping["published"]?.asString()?.let { expandVariables(it, vars) }
                    ?.toIntOrNull()
                // Only a mapping whose target equals targetPort counts, and only if its published
                // value is numeric after expansion.
                if (published != null && mapping["target"]?.asString()?.toIntOrNull() == targetPort) return published
            } else {
                // [host_ip:]host_port:container_port[/proto]
                val parts = expandVariables(mapping.asString(), vars)
                    .substringBefore('/').split(':')
                if (parts.size >= 2 && parts.last().toIntOrNull() == targetPort) {
                    parts[parts.size - 2].toIntOrNull()?.let { return it }
                }
            }
        }
        // No mapping matched targetPort.
        return null
    }

    // Spring placeholder ${VAR:default}: take the default, else the trimmed value.
    private fun unwrapPlaceholder(value: String): String {
        val trimmed = value.trim()
        // Values that are not a whole placeholder, or a placeholder without ':', come back trimmed
        // and unchanged.
        val match = springPlaceholder.matchEntire(trimmed) ?: return trimmed
        return match.groups[2]?.value ?: trimmed
    }

    /**
     * Each list holds candidate variable names, and the first one present wins. A null engine
     * means DB_CONNECTION decides, and defaultUser fills in when no user variable is set.
     */
    private data class Group(
        val label: String,
        val engine: DatabaseEngine?,
        val host: List<String>,
        val port: List<String>,
        val database: List<String>,
        val user: List<String>,
        val password: List<String>,
        val defaultUser: String? = null,
    )

    private companion object {
        /**
         * Compared exactly, and case-sensitively, with each path component.
         */
        private val skipDirs = setOf(
            ".git", "node_modules", "build", "dist", "target", ".gradle", ".idea",
            "vendor", ".venv", "venv", "__pycache__", ".next", "out", ".local", "Pods",
        )
        /**
         * The order sets the probe order and the port that foundFrom picks for an engine.
         */
        private val defaultPorts = listOf(
            5432 to DatabaseEngine.POSTGRESQL,
            3306 to DatabaseEngine.MYSQL,
            1433 to DatabaseEngine.SQLSERVER,
            26257 to DatabaseEngine.COCKROACHDB,
            8123 to DatabaseEngine.CLICKHOUSE,
            6379 to DatabaseEngine.REDIS,
        )
        /**
         * Compared with the first bytes of each candidate SQLite file.
         */
        private val sqliteMagic = "SQLite format 3\u0000".toByteArray()
        /**
         * Group 1 is the variable name and group 2 the default.
         */
        private val springPlaceholder = Regex("""\$\{(\w+):(.*)}""")
        /**
         * Accepts ${VAR}, ${VAR-x}, ${VAR:-x} and a bare $VAR.
         */
        private val envVarPattern = Regex("""\$\{(\w+)(?::?-([^}]*))?}|\$(\w+)""")
        /**
         * One shared mapper reads both compose files and Spring YAML.
         */
        private val yamlMapper = YAMLMapper.builder().build()

        /**
         * Checked in this order; each group gives at most one entry per .env file.
         */
        private val envGroups = listOf(
            Group(
                "POSTGRES_* variables", DatabaseEngine.POSTGRESQL,
                listOf("POSTGRES_HOST", "PGHOST"), listOf("POSTGRES_PORT", "PGPORT"),
                listOf("POSTGRES_DB", "PGDATABASE"), listOf("POSTGRES_USER", "PGUSER"),
                listOf("POSTGRES_PASSWORD", "PGPASSWORD"), defaultUser = "postgres",
            ),
            Group(
                "MYSQL_* variables", DatabaseEngine.MYSQL,
                listOf("MYSQL_HOST"), listOf("MYSQL_PORT"), listOf("MYSQL_DATABASE"),
                listOf("MYSQL_USER"), listOf("MYSQL_PASSWORD", "MYSQL_ROOT_PASSWORD"),
                defaultUser = "root",
            ),
            Group(
                "DB_* variables", null,
                listOf("DB_HOST"), listOf("DB_PORT"), listOf("DB_DATABASE", "DB_NAME"),
                listOf("DB_USERNAME", "DB_USER"), listOf("DB_PASSWORD"),
            ),
        )
    }
}

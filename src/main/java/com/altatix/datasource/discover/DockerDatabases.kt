package com.altatix.datasource.discover

import runner.BoundedCommandCache
import runner.CommandCache
import runner.ProcessErrors
import runner.runProcess
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.process.ProcessSpec
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Discovers database containers from a local Docker through the docker CLI.
 *
 * Daemons that are not reached locally are skipped. The command runner is injectable.
 */
class DockerDatabases(
    /** The environment the docker client runs with: its PATH finds `docker`, DOCKER_HOST names the daemon. */
    private val env: Map<String, String> = System.getenv(),
    private val commandRunner: (List<String>) -> String? = { DockerCli.runDocker(it, env) },
) {
    data class Container(
        val name: String,
        val image: String,
        val kind: DatabaseImages.Image,
        val port: Int,
        val env: Map<String, String>,
        /** True when the container's docker compose working dir lies within the given folder. */
        val inFolder: Boolean,
    ) {
        val engine: DatabaseEngine get() = kind.engine
    }

    fun findContainers(appFolder: Path?): List<Container> {
        // Trust the *context*, not only the env var: a remote context set with `docker context use`
        // reaches the daemon without DOCKER_HOST ever being defined.
        val remoteHost = env["DOCKER_HOST"]?.takeIf { it.isNotBlank() && !isLocalEndpoint(it) }
        if (remoteHost != null) return emptyList()
        val endpoint = commandRunner(listOf("context", "inspect", "--format", "{{.Endpoints.docker.Host}}"))?.trim()
        // A failed or empty context lookup does not block discovery; only a non-local endpoint
        // does.
        if (endpoint != null && endpoint.isNotEmpty() && !isLocalEndpoint(endpoint)) return emptyList()

        val ids = commandRunner(listOf("ps", "--quiet", "--no-trunc"))
            .orEmpty().lines()
            .map { it.trim() }
            .filter { containerIdPattern.matches(it) }
        if (ids.isEmpty()) return emptyList()

        val inspect = commandRunner(listOf("inspect") + ids) ?: return emptyList()
        // Output that is not valid JSON yields no containers.
        val tree = runCatching { jsonMapper.readTree(inspect) }.getOrNull() ?: return emptyList()
        val canonicalApp = appFolder?.let { folder -> runCatching { folder.toRealPath() }.getOrNull() }
        // Containers in the app folder sort first, then by name.
        return tree.mapNotNull { container ->
            if (!container.path("State").path("Running").asBoolean(false)) return@mapNotNull null
            val imageName = container.path("Config").path("Image").asString("").lowercase()
            val kind = DatabaseImages.findImage(imageName) ?: return@mapNotNull null
            val port = findHostPort(container.path("NetworkSettings").path("Ports"), imageName, kind) ?: return@mapNotNull null
            val env = container.path("Config").path("Env")
                .mapNotNull { entry ->
                    val text = entry.asString("")
                    // Splits at the first '=', so "A=b=c" gives A to "b=c"; entries without '='
                    // are dropped, and a repeated key keeps its last value.
                    if ('=' in text) text.substringBefore('=') to text.substringAfter('=') else null
                }
                .toMap()
            val composedDir = container.path("Config").path("Labels")
                .path("com.docker.compose.project.working_dir").asString("")
            // Both paths are resolved to real paths and compared by whole elements, so /app2 is
            // not inside /app; any resolve failure gives false.
            val inFolder = canonicalApp != null && composedDir.isNotBlank() &&
                runCatching { Path.of(composedDir).toRealPath().startsWith(canonicalApp) }.getOrDefault(false)
            Container(
                name = container.path("Name").asString("").removePrefix("/"),
                image = imageName,
                kind = kind,
                port = port,
                env = env,
                inFolder = inFolder,
            )
        }.sortedWith(compareByDescending<Container> { it.inFolder }.thenBy { it.name })
    }

    private fun findHostPort(ports: JsonNode, imageName: String, kind: DatabaseImages.Image): Int? {
        // The host port bound to the image's default container port wins; the first binding with a
        // numeric HostPort is used.
        ports.path("${kind.port}/tcp").firstNotNullOfOrNull { it.path("HostPort").asString("").toIntOrNull() }
            ?.let { return it }
        // Falls back to the lowest mapped TCP port only when the image allows it.
        if (!DatabaseImages.matchesImage(imageName, kind)) return null
        // Container ports are tried in numeric order, so "5432/tcp" comes before "8080/tcp"; a
        // non-numeric key sorts last.
        return ports.properties()
            .filter { (binding) -> binding.endsWith("/tcp") }
            .sortedBy { (binding) -> binding.substringBefore('/').toIntOrNull() ?: Int.MAX_VALUE }
            .firstNotNullOfOrNull { (_, bindings) ->
                bindings.firstNotNullOfOrNull { it.path("HostPort").asString("").toIntOrNull() }
            }
    }

    /**
     * Only connect to daemons reached by a unix socket, a named pipe or a loopback host.
     */
    private fun isLocalEndpoint(endpoint: String): Boolean {
        if (endpoint.startsWith("unix://") || endpoint.startsWith("npipe://")) return true
        // URI reports IPv6 literals with their brackets.
        val host = runCatching { URI(endpoint).host }.getOrNull()?.removeSurrounding("[", "]") ?: return false
        return host == "localhost" || host == "::1" || Regex("127(\\.\\d{1,3}){3}").matches(host)
    }

    private companion object DockerCli {
        private val jsonMapper: JsonMapper = JsonMapper.builder().build()
        /**
         * Lines of ps output that are not lowercase hex ids of 12 to 64 characters are ignored.
         */
        private val containerIdPattern = Regex("[a-f0-9]{12,64}")

        /** Caps captured command output at 4 MiB. */
        internal val cache: CommandCache = BoundedCommandCache(4194304)

        /**
         * A bare `docker` from the PATH is tried first, then the usual install locations.
         */
        internal val candidatePaths: List<String> = listOf(
            "docker",
            "/usr/local/bin/docker",
            "/opt/homebrew/bin/docker",
            "${System.getProperty("user.home")}/.docker/bin/docker",
            "/Applications/Docker.app/Contents/Resources/bin/docker",
            "/usr/bin/docker",
        )

        @Suppress("ReturnCount")
        internal fun runDocker(arguments: List<String>, env: Map<String, String>): String? {
            // The JVM looks a bare name up on its own PATH, so "docker" is looked up on env's here.
            val onPath = env["PATH"].orEmpty().split(File.pathSeparatorChar).filter { it.isNotEmpty() }
                .map { Path.of(it, "docker") }.firstOrNull { Files.isExecutable(it) }?.toString() ?: "docker"
            // A bare "docker" always passes, so it is tried first, then each executable absolute
            // path in list order.
            val executable = candidatePaths
                .firstOrNull { it == "docker" || Files.isExecutable(Path.of(it)) }
                ?: return null

            // A missing binary moves on to the next candidate; a timeout gives up.
            for (candidate in listOf(executable) + candidatePaths.filter { it != executable && Files.isExecutable(Path.of(it)) }) {
                val outcome = try {
                    // A slow daemon must not hang discovery.
                    cache.runProcess(
                        ProcessSpec(listOf(if (candidate == "docker") onPath else candidate) + arguments, env),
                        4.toDuration(DurationUnit.SECONDS),
                    )
                } catch (_: ProcessErrors.NotFound) {
                    continue
                } catch (_: ProcessErrors.Timeout) {
                    return null
                }
                // Output cut short by the cache cap is never returned, so a truncated JSON
                // document is not parsed. A non-zero exit still counts when it printed something.
                return if (outcome.dropped == 0L && (outcome.ok || outcome.output.isNotEmpty())) outcome.output else null
            }
            return null
        }
    }
}

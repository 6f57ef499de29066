package app

import app.datasource.TunnelCloud
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import tools.jackson.databind.JsonNode

/**
 * The program as Main joins it, served on a free port of 127.0.0.1, with a data folder of its own.
 * Drivers install from [repository] (by default the build's copy of MySQL's driver, served here);
 * with [mysql] the MySQL driver is installed before the test starts.
 */
class TestApp(
    folder: Path? = null,
    env: Map<String, String> = System.getenv(),
    cloud: TunnelCloud = TunnelCloud.disconnected,
    repository: Path = Path.of(System.getProperty("driversRepo", "target/drivers-repo")),
    mysql: Boolean = true,
) : AutoCloseable {
    val data: Path = Files.createTempDirectory("backend-data")
    /**
     * This server is created before backend because the backend's environment needs its port.
     */
    private val repo = serveFolder(repository)
    /**
     * Map plus replaces an existing key, so this URL wins over any BACKEND_DRIVER_REPOSITORY
     * already in env.
     */
    val backend = createBackend(folder, data, env + ("BACKEND_DRIVER_REPOSITORY" to "http://127.0.0.1:${repo.address.port}/"), cloud)
    private val server = serve(backend, 0)
    private val client = HttpClient.newHttpClient()

    /**
     * Properties initialize in declaration order, so this block must stay below server and client,
     * which call uses.
     */
    init {
        if (mysql) check(call("POST", "/drivers/mysql").status == 200)
    }

    class Answer(val status: Int, val text: String) {
        /**
         * Parsed once and only when read, so a reply that is not JSON fails only if a test reads
         * json. An empty body, as a 204 gives, is read as the JSON literal null.
         */
        val json: JsonNode by lazy { Json.mapper.readTree(text.ifEmpty { "null" }) }
        /** The lines of a streamed answer. */
        val lines: List<JsonNode> get() = text.lines().filter { it.isNotBlank() }.map { Json.mapper.readTree(it) }
    }

    fun call(method: String, path: String, body: Any? = null): Answer {
        val publisher = if (body == null) HttpRequest.BodyPublishers.noBody()
        else HttpRequest.BodyPublishers.ofByteArray(Json.mapper.writeValueAsBytes(body))
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.address.port}/api$path"))
            .method(method, publisher).header("Content-Type", "application/json").build()
        // An error status does not throw here; it comes back in the Answer for the test to check.
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body())
    }

    override fun close() {
        server.stop(0)
        repo.stop(0)
        data.toFile().deleteRecursively()
    }

    companion object {
        /** Runs [statements] on this machine's PostgreSQL, database test. */
        fun postgres(vararg statements: String) =
            DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test?user=postgres").use { c ->
                statements.forEach { c.createStatement().use { s -> s.execute(it) } }
            }

        /** The settings that point the program at a model on 127.0.0.1:[port]. */
        fun modelEnv(port: Int) = mapOf("BACKEND_MODEL_URL" to "http://127.0.0.1:$port/v1", "BACKEND_MODEL" to "scripted")

        /**
         * Runs [block] with the model stand-in playing [script] (each request's messages written to
         * [transcript]), handing it the settings that reach the stand-in.
         */
        fun <T> withModel(script: Path, transcript: Path, block: (Map<String, String>) -> T): T {
            val stub = ProcessBuilder("python3", "stubs/model/chat_model.py", "--script", "$script", "--port", "0", "--transcript", "$transcript")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            try {
                // The process prints its port as its first output line, and readLine blocks until
                // then. If the process exits first, readLine returns null and trim throws.
                return block(modelEnv(stub.inputStream.bufferedReader().readLine().trim().toInt()))
            } finally {
                // This runs in finally so the process is ended even when block throws.
                stub.destroy()
            }
        }

        /** Serves the files under [root] over HTTP on 127.0.0.1, as a Maven repository would. */
        fun serveFolder(root: Path): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A request for "/org/x.jar" is answered with root/org/x.jar; anything that is not a
            // regular file gets a 404 with no body.
            createContext("/") { exchange ->
                val file = root.resolve(exchange.requestURI.path.removePrefix("/"))
                if (Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(200, Files.size(file))
                    Files.newInputStream(file).use { it.transferTo(exchange.responseBody) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            // Port 0 lets the system pick a free port, which callers read from address.
            start()
        }
    }
}

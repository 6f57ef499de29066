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
    private val repo = serveFolder(repository)
    val backend = createBackend(folder, data, env + ("BACKEND_DRIVER_REPOSITORY" to "http://127.0.0.1:${repo.address.port}/"), cloud)
    private val server = serve(backend, 0)
    private val client = HttpClient.newHttpClient()

    init {
        if (mysql) check(call("POST", "/drivers/mysql").status == 200)
    }

    class Answer(val status: Int, val text: String) {
        val json: JsonNode by lazy { Json.mapper.readTree(text.ifEmpty { "null" }) }
        /** The lines of a streamed answer. */
        val lines: List<JsonNode> get() = text.lines().filter { it.isNotBlank() }.map { Json.mapper.readTree(it) }
    }

    fun call(method: String, path: String, body: Any? = null): Answer {
        val publisher = if (body == null) HttpRequest.BodyPublishers.noBody()
        else HttpRequest.BodyPublishers.ofByteArray(Json.mapper.writeValueAsBytes(body))
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server.address.port}/api$path"))
            .method(method, publisher).header("Content-Type", "application/json").build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body())
    }

    override fun close() {
        server.stop(0)
        repo.stop(0)
        data.toFile().deleteRecursively()
    }

    companion object {
        /** Serves the files under [root] over HTTP on 127.0.0.1, as a Maven repository would. */
        fun serveFolder(root: Path): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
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
            start()
        }
    }
}

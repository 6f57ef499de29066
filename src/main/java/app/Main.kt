/*
 * Builds the back end's services from a data folder and environment settings, then serves them as
 * a JSON HTTP API on the loopback address. createBackend creates each service once and hands
 * shared pieces (one progress tracker, one driver provider, one tunnel-tool finder, one connection
 * manager) to every service that needs them. routes maps each method and path template to a
 * handler over the Backend, and serve matches every request against that table, decodes its path
 * parts and query, runs the handler, and writes either one JSON body or a newline-delimited JSON
 * stream when the handler returns a Flow. Handler errors become JSON error answers through
 * failure, and main reads `--name value` pairs before starting the server.
 */
package app

import app.datasource.CodeSearch
import app.datasource.ConnectionManager
import app.datasource.DatabaseAgent
import app.datasource.DatasourceSchema
import app.datasource.DriverInstaller
import app.datasource.DriverProvider
import app.datasource.EngineException
import app.datasource.EngineRegistry
import app.datasource.IndexPlanner
import app.datasource.ProfileStore
import app.datasource.ProgressTracker
import app.datasource.RedisService
import app.datasource.SessionManagerTunnel
import app.datasource.SkillAgentRunner
import app.datasource.SshConfigReader
import app.datasource.SuperSqlExecutor
import app.datasource.ToolInstaller
import app.datasource.TunnelCloud
import app.datasource.TunnelException
import app.datasource.TunnelManager
import app.datasource.TunnelSpecBuilder
import app.datasource.TunnelToolFinder
import com.altatix.client.Json
import com.altatix.datasource.agent.IndexAdvisor
import com.altatix.datasource.agent.SqlAgent
import com.altatix.datasource.agent.SqlQuestion
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.connection.OwnerOnlyFileVault
import com.altatix.datasource.connection.UnlockRequest
import com.altatix.datasource.discover.DataSourceFinder
import com.altatix.datasource.discover.DockerDatabases
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.query.QueryRequest
import com.altatix.datasource.redis.RedisRequest
import com.altatix.datasource.supersql.SuperSqlRequest
import com.altatix.datasource.tunnel.TunnelTools
import com.altatix.sqlite.SqliteDatabase
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import core.AgentException
import core.ModelCatalog
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/** The program's parts, created and joined once by [createBackend]. */
class Backend internal constructor(
    val folder: Path?,
    val drivers: DriverProvider,
    val engines: EngineRegistry,
    val connections: ConnectionManager,
    val queries: QueryManager,
    val superSql: SuperSqlExecutor,
    val redis: RedisService,
    val indexPlanner: IndexPlanner,
    internal val indexAdvisor: IndexAdvisor,
    internal val sqlAgent: SqlAgent,
    val databaseAgent: DatabaseAgent,
    val tunnelTools: TunnelToolFinder,
    val toolInstaller: ToolInstaller,
    val cloud: TunnelCloud,
    val models: ModelCatalog,
)

/**
 * Creates the real classes and joins them: [folder] is the open project folder, [data] the app's
 * data folder (datasource.db, the password vault, installed drivers), [env] the settings
 * (BACKEND_MODEL_URL, BACKEND_MODEL, BACKEND_MODEL_KEY, BACKEND_DRIVER_REPOSITORY, PATH).
 */
fun createBackend(
    folder: Path?,
    data: Path,
    env: Map<String, String> = System.getenv(),
    cloud: TunnelCloud = TunnelCloud.disconnected,
): Backend {
    /**
     * The data folder must exist before the drivers folder, the duckdb folder, the SQLite profile
     * store and the password vault are placed under it.
     */
    Files.createDirectories(data)
    /**
     * One tracker is shared by driver installs, queries, index planning, index reviews and tool
     * installs, so all their progress is reported in one place.
     */
    val tracker = ProgressTracker.default
    /**
     * A BACKEND_DRIVER_REPOSITORY setting replaces the default repository that the driver
     * installer downloads from.
     */
    val repository = URI(env["BACKEND_DRIVER_REPOSITORY"] ?: "https://repo1.maven.org/maven2/")
    /**
     * Drivers are installed under data/drivers, and the engine registry takes this same provider,
     * so engines connect through the drivers installed here.
     */
    val drivers = DriverProvider(DriverInstaller(data.resolve("drivers"), repository), tracker = tracker)
    val engines = EngineRegistry(drivers, data.resolve("duckdb"))
    /**
     * One finder is given the settings and shared by both tunnel kinds and the tool installer.
     */
    val tools = TunnelToolFinder(env = env)
    /**
     * Tunnels are chosen by kind key, "ssh" or "ssm"; only the ssm builder also uses the cloud,
     * which defaults to TunnelCloud.disconnected.
     */
    val tunnels = TunnelManager(mapOf("ssh" to TunnelSpecBuilder(tools), "ssm" to SessionManagerTunnel(cloud, tools)))
    /**
     * The finder receives the folder as a function rather than a value and also gets the engine
     * registry.
     */
    val finder = DataSourceFinder({ folder }, DockerDatabases(env), engines = engines)
    /**
     * The connection manager is the hub: queries, Super SQL, Redis, index planning, the index
     * advisor and both agents all take it.
     */
    val connections = ConnectionManager(
        ProfileStore(SqliteDatabase(data, DatasourceSchema.schema)),
        OwnerOnlyFileVault(data.resolve("passwords")),
        engines,
        tunnels,
        finder,
        folder,
        drivers,
    )
    val queries = QueryManager(connections, tracker)
    val models = ModelCatalog(env)
    /**
     * The search's `search` method is passed to the index advisor as a function reference, so the
     * advisor can search the open folder without holding a CodeSearch.
     */
    val search = CodeSearch({ folder })
    return Backend(
        folder = folder,
        drivers = drivers,
        engines = engines,
        connections = connections,
        queries = queries,
        superSql = SuperSqlExecutor(connections, queries),
        redis = RedisService(connections),
        indexPlanner = IndexPlanner(connections, tracker),
        indexAdvisor = IndexAdvisor(connections, models, search::search, tracker),
        sqlAgent = SqlAgent(connections, models),
        databaseAgent = DatabaseAgent(connections),
        tunnelTools = tools,
        toolInstaller = ToolInstaller(tools = tools, tasks = tracker),
        cloud = cloud,
        models = models,
    )
}

/** One answer of a route: a status and a JSON body, or a Flow written one JSON object a line. */
private class Answer(val status: Int, val body: Any?)

/**
 * A route pairs an HTTP method with a path template and a suspending handler; serve tries routes
 * in list order and takes the first whose method and regex both match.
 */
private class Route(val method: String, pattern: String, val handle: suspend (Call) -> Answer) {
    /**
     * Each `{name}` becomes a group matching one segment without a slash, and the anchored regex
     * gains the /api prefix, so "/connections/{id}/tree" matches "/api/connections/abc/tree" and
     * captures "abc".
     */
    val regex = Regex("^/api" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
}

/**
 * Holds the decoded captures in template order, the decoded query parameters and the raw request
 * body.
 */
private class Call(val parts: List<String>, val query: Map<String, String>, val body: ByteArray) {
    /**
     * Parses the body with the shared JSON mapper; a body that does not parse throws, and serve's
     * catch turns that into a 500 INTERNAL answer.
     */
    inline fun <reified T> read(): T = Json.mapper.readValue(body, T::class.java)
}

private fun ok(body: Any?) = Answer(200, body)

/**
 * A null body makes send write no body at all.
 */
private val noContent = Answer(204, null)

/**
 * The patterns are anchored and each placeholder spans one segment, so no two templates of one
 * method match the same path and list order never decides between them.
 */
private fun routes(backend: Backend): List<Route> {
    val connections = backend.connections
    return listOf(
        Route("GET", "/engines") { ok(backend.engines.engines.map { it.engineInfo }) },
        Route("GET", "/connections") { ok(connections.listConnections()) },
        Route("POST", "/connections") { ok(connections.saveConnection(it.read<ConnectionRequest>())) },
        Route("POST", "/connections/check") { ok(connections.checkConnection(it.read<ConnectionCheckRequest>())) },
        Route("PUT", "/connections/{id}") { ok(connections.updateConnection(it.parts[0], it.read<ConnectionRequest>())) },
        Route("DELETE", "/connections/{id}") { connections.deleteConnection(it.parts[0]); noContent },
        Route("POST", "/connections/{id}/unlock") { ok(connections.unlockConnection(it.parts[0], it.read<UnlockRequest>())) },
        Route("GET", "/connections/{id}/tree") { ok(connections.loadTree(it.parts[0])) },
        Route("GET", "/connections/{id}/tables/{schema}/{table}") {
            // Captures arrive in template order: connection id, then schema, then table.
            ok(connections.loadTable(it.parts[0], it.parts[1], it.parts[2]))
        },
        Route("GET", "/sources") { ok(connections.findSources()) },
        Route("POST", "/queries") { ok(backend.queries.runQuery(it.read<QueryRequest>())) },
        Route("POST", "/queries/{run}/next") { ok(backend.queries.fetchNext(it.parts[0])) },
        Route("DELETE", "/queries/{run}") { backend.queries.closeQuery(it.parts[0]); noContent },
        Route("POST", "/queries/{run}/commit") { ok(backend.queries.commitWrite(it.parts[0])) },
        Route("POST", "/queries/{run}/rollback") { ok(backend.queries.rollbackWrite(it.parts[0])) },
        Route("POST", "/supersql") { ok(backend.superSql.execute(it.read<SuperSqlRequest>())) },
        Route("GET", "/connections/{id}/keys") {
            // Without parameters, match is "*" and cursor is "0", so a first call scans every key
            // from the start.
            ok(backend.redis.scanKeys(it.parts[0], it.query["match"] ?: "*", it.query["cursor"] ?: "0"))
        },
        Route("GET", "/connections/{id}/keys/{key}") { ok(backend.redis.inspectKey(it.parts[0], it.parts[1], it.query["arg"])) },
        Route("POST", "/connections/{id}/commands") { ok(backend.redis.execute(it.parts[0], it.read<RedisRequest>())) },
        Route("GET", "/drivers") { ok(backend.drivers.listStatuses()) },
        Route("POST", "/drivers/{id}") { call ->
            val driver = DatabaseDriver.entries.firstOrNull { it.id == call.parts[0] }
                ?: throw EngineException(404, "DATABASE_DRIVER", "There is no driver ${call.parts[0]}.")
            // The id must equal one DatabaseDriver entry's id; otherwise a 404 DATABASE_DRIVER
            // error is thrown before any install begins.
            ok(backend.drivers.install(driver))
        },
        Route("GET", "/tunnels/tools") { ok(TunnelTools(backend.tunnelTools.checkTools(), SshConfigReader.readHostNames())) },
        Route("POST", "/tunnels/tools/{tool}") { ok(backend.toolInstaller.installTool(it.parts[0])) },
        Route("GET", "/tunnels/hosts") {
            // A missing account or region is passed on as an empty string.
            ok(backend.cloud.listTunnelHosts(it.query["account"].orEmpty(), it.query["region"].orEmpty()))
        },
        Route("POST", "/connections/{id}/index-plan") { ok(backend.indexPlanner.planIndex(it.parts[0], it.read<IndexProbe>())) },
        Route("GET", "/connections/{id}/index-reviews/{key}") { ok(backend.indexAdvisor.reviewEvents(it.parts[0], it.parts[1])) },
        Route("DELETE", "/connections/{id}/index-reviews/{key}") {
            backend.indexAdvisor.cancelReview(it.parts[0], it.parts[1])
            noContent
        },
        Route("POST", "/connections/{id}/sql-agent") { ok(backend.sqlAgent.write(it.parts[0], it.read<SqlQuestion>())) },
        Route("POST", "/agent") { ok(SkillAgentRunner(backend.databaseAgent, backend.models).chat(it.read<Map<String, String>>().getValue("message"))) },
    )
}

/**
 * Decodes UTF-8 percent escapes and turns "+" into a space, so a segment sent as "a%2Fb" becomes
 * "a/b" only after it has been matched as one segment.
 */
private fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)

/**
 * Splits the raw query on "&", drops empty pieces and decodes names and values separately; a
 * repeated name keeps its last value, so "match=user%3A*&cursor=12" gives match "user:*" and
 * cursor "12".
 */
private fun queryOf(uri: URI): Map<String, String> =
    uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        // A piece without "=" becomes a name with an empty value, since substringAfter falls back
        // to "".
        decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
    }

/**
 * EngineException keeps its own status and code, TunnelException is a 502 that also names the
 * tool, AgentException is a 409, and any other error is a 500 INTERNAL carrying its message or,
 * lacking one, its toString.
 */
private fun failure(error: Throwable): Answer = when (error) {
    is EngineException -> Answer(error.status, mapOf("code" to error.code, "message" to error.message))
    is TunnelException -> Answer(502, mapOf("code" to "DATABASE_TUNNEL", "message" to error.message, "tool" to error.tool))
    is AgentException -> Answer(409, mapOf("code" to error.code, "message" to error.message))
    else -> Answer(500, mapOf("code" to "INTERNAL", "message" to (error.message ?: error.toString())))
}

private fun send(exchange: HttpExchange, answer: Answer) {
    // Only a non-null body is JSON-encoded.
    val bytes = if (answer.body == null) null else Json.mapper.writeValueAsBytes(answer.body)
    exchange.responseHeaders.add("Content-Type", "application/json")
    // A length of -1 tells HttpExchange no body follows, as for 204; otherwise the exact byte
    // count is sent.
    exchange.sendResponseHeaders(answer.status, bytes?.size?.toLong() ?: -1)
    bytes?.let { exchange.responseBody.write(it) }
}

/** Writes each element of [flow] as one JSON line; an error before the first line is answered as a failure. */
private suspend fun stream(exchange: HttpExchange, flow: Flow<*>) {
    // Records whether the status and headers have gone out; once they have, the status can no
    // longer change.
    var started = false
    try {
        // Headers are sent lazily on the first event, so an error raised before any event can
        // still become an ordinary error answer.
        flow.collect { event ->
            if (!started) {
                exchange.responseHeaders.add("Content-Type", "application/x-ndjson")
                // A length of 0 selects chunked encoding, so lines go out as they are produced.
                exchange.sendResponseHeaders(200, 0)
                started = true
            }
            // Each event is one JSON object plus a newline, flushed at once so the client sees it
            // without waiting for the next one.
            exchange.responseBody.write(Json.mapper.writeValueAsBytes(event) + '\n'.code.toByte())
            exchange.responseBody.flush()
        }
        // A flow that ends with no events answers 200 with an empty JSON array instead of an empty
        // stream.
        if (!started) send(exchange, ok(emptyList<Any>()))
    } catch (error: Exception) {
        // After the headers have been sent, a failure cannot be answered, so it is rethrown and
        // serve's `use` closes the exchange.
        if (started) throw error
        send(exchange, failure(error))
    }
}

/** Serves every route of [backend] on 127.0.0.1:[port] (0 picks a free port). */
fun serve(backend: Backend, port: Int): HttpServer {
    val table = routes(backend)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    // Each request runs on a pool thread, and runBlocking holds that thread until the answer,
    // stream included, is written.
    server.executor = Executors.newCachedThreadPool()
    // One context receives every path under /api; the route table, not the server's contexts,
    // picks the handler.
    server.createContext("/api") { exchange ->
        exchange.use {
            runBlocking {
                // Matching uses the raw path so encoded slashes stay inside one segment until the
                // captures are decoded.
                val path = exchange.requestURI.rawPath
                val route = table.firstOrNull { it.method == exchange.requestMethod && it.regex.matches(path) }
                if (route == null) {
                    // An unmatched method or path answers 404 NOT_FOUND naming both.
                    send(exchange, Answer(404, mapOf("code" to "NOT_FOUND", "message" to "No route ${exchange.requestMethod} $path.")))
                    return@runBlocking
                }
                // groupValues[0] is the whole match and is dropped; find cannot return null here
                // because matches already succeeded.
                val parts = route.regex.find(path)!!.groupValues.drop(1).map(::decode)
                // The body is read in full before the handler runs, even for GET and DELETE.
                val call = Call(parts, queryOf(exchange.requestURI), exchange.requestBody.readAllBytes())
                val answer = try {
                    // Errors thrown by the handler become failure answers; errors raised while a
                    // returned Flow is collected are handled inside stream.
                    route.handle(call)
                } catch (error: Exception) {
                    failure(error)
                }
                if (answer.body is Flow<*>) stream(exchange, answer.body) else send(exchange, answer)
            }
        }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    // Arguments are read as pairs, so "--folder /x --port 8080" gives folder "/x" and port "8080";
    // a final name without a value maps to "", and names without the "--" prefix are kept as
    // written.
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    // The folder is optional and made absolute, so relative database files later resolve against a
    // fixed path.
    val folder = options["folder"]?.let { Path.of(it).toAbsolutePath() }
    // Without --data, the data folder is ".backend" in the user's home directory.
    val data = Path.of(options["data"] ?: (System.getProperty("user.home") + "/.backend"))
    // The default port is 7300; a value that is not a number throws before the server starts.
    val port = options["port"]?.toInt() ?: 7300
    val server = serve(createBackend(folder, data), port)
    // The port is read back from the bound server, so --port 0 prints the free port actually
    // chosen.
    System.err.println("Back end serves http://127.0.0.1:${server.address.port}/api")
}

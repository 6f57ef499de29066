package app

import app.datasource.ConnectionErrorClassifier
import app.datasource.ConnectionNames
import app.datasource.EngineException
import app.datasource.EngineRegistry
import app.datasource.TunnelException
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.connection.UnlockRequest
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls
import com.altatix.secrets.SecretRef
import java.net.ConnectException
import java.nio.file.Files
import java.util.Properties
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import javax.net.ssl.SSLHandshakeException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConnectionsTest {
    private val folder = Files.createTempDirectory("t3")
    private val app = TestApp(folder)
    private val pg = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"

    @AfterTest
    fun cleanUp() {
        sql(pg, "DROP SCHEMA IF EXISTS t3_shop CASCADE")
        maria("DROP USER IF EXISTS 't3_user'@'%'")
        app.close()
        folder.toFile().deleteRecursively()
    }

    private fun sql(url: String, vararg statements: String) = run(DriverManager.getConnection(url), statements)

    /** MariaDB through the MySQL driver the harness installed. */
    private fun maria(vararg statements: String) =
        run(app.backend.drivers.connect(DatabaseDriver.MYSQL, "jdbc:mysql://127.0.0.1:3306/test", Properties().apply { setProperty("user", "root") }), statements)

    private fun run(connection: Connection, statements: Array<out String>) =
        connection.use { c -> statements.forEach { c.createStatement().use { s -> s.execute(it) } } }

    private val postgres = ConnectionRequest(name = "T3 Shop", engine = "postgresql", host = "127.0.0.1", database = "test", user = "postgres")

    private fun save(request: ConnectionRequest): String {
        val saved = app.call("POST", "/connections", request)
        assertEquals(200, saved.status, saved.text)
        return saved.json["id"].asText()
    }

    /** A SQLite file in the open folder, with one table. */
    private fun sqliteFile(): String {
        sql("jdbc:sqlite:$folder/t3.db", "CREATE TABLE t3_notes (id INTEGER PRIMARY KEY, body TEXT NOT NULL)")
        return "t3.db"
    }

    @Test
    fun `job 1 lists the engines and their fields`() {
        val engines = app.call("GET", "/engines").json
        assertEquals(DatabaseEngine.entries.map { it.id }.toSet(), engines.values().map { it["id"].asText() }.toSet())
        val postgres = engines.first { it["id"].asText() == "postgresql" }
        assertEquals(5432, postgres["defaultPort"].asInt())
        assertTrue(postgres["fields"].any { it["id"].asText() == "host" && it["required"].asBoolean() })
    }

    @Test
    fun `job 2 saves connections and lists them with handles`() {
        // The password found with a source in the open folder is taken, and remembered in the vault.
        Files.writeString(folder.resolve(".env"), "DATABASE_URL=postgres://postgres:t3-secret@127.0.0.1:5432/test\n")
        val found = app.call("GET", "/sources").json.first { it["file"].asText() == ".env" }["id"].asText()
        val id = save(postgres.copy(found = found, remember = true))
        assertTrue(Files.readString(app.data.resolve("passwords")).contains("t3-secret"))
        // passwordFrom shares the vault key another connection's password is under.
        save(postgres.copy(passwordFrom = SecretRef(id)))
        val file = save(ConnectionRequest(engine = "sqlite", database = sqliteFile()))
        val list = app.call("GET", "/connections").json
        assertEquals(listOf("T3 Shop", "T3 Shop", "t3.db"), list.values().map { it["name"].asText() })
        assertEquals(setOf("t3_db", "t3_shop", "t3_shop_2"), list.values().map { it["handle"].asText() }.toSet())
        val shops = list.values().filter { it["engine"].asText() == "postgresql" }
        assertTrue(shops.all { it["remembered"].asBoolean() && it["passwordKept"].asBoolean() })
        assertEquals("idle", shops[0]["state"].asText())
        assertFalse(list.toString().contains("t3-secret"))
        // A relative file resolves against the open folder.
        assertEquals(200, app.call("GET", "/connections/$file/tree").status)
        assertEquals("connected", app.call("GET", "/connections").json.first { it["id"].asText() == file }["state"].asText())
        val wrong = app.call("POST", "/connections", postgres.copy(port = 70000))
        assertEquals(400, wrong.status)
        assertEquals("DATABASE_REQUEST", wrong.json["code"].asText())
    }

    @Test
    fun `job 3 edits and deletes a connection and closes its runs`() {
        val id = save(postgres)
        val edited = app.call("PUT", "/connections/$id", postgres.copy(name = "T3 Renamed", writes = true))
        assertEquals(200, edited.status, edited.text)
        assertEquals("T3 Renamed", edited.json["name"].asText())
        assertTrue(edited.json["writes"].asBoolean())
        assertEquals("t3_renamed", edited.json["handle"].asText())
        val told = mutableListOf<String>()
        app.backend.connections.addListener { told += it }
        assertEquals(204, app.call("DELETE", "/connections/$id").status)
        assertEquals(listOf(id), told)
        assertEquals(0, app.call("GET", "/connections").json.size())
        assertEquals(404, app.call("DELETE", "/connections/$id").status)
        assertEquals(404, app.call("PUT", "/connections/$id", postgres).status)
    }

    @Test
    fun `job 4 unlocks a connection that needs its password`() {
        maria("DROP USER IF EXISTS 't3_user'@'%'", "CREATE USER 't3_user'@'%' IDENTIFIED BY 't3-pass'", "GRANT SELECT ON test.* TO 't3_user'@'%'")
        val id = save(ConnectionRequest(name = "t3 maria", engine = "mariadb", host = "127.0.0.1", database = "test", user = "t3_user"))
        val failed = app.call("GET", "/connections/$id/tree")
        assertEquals(401, failed.status, failed.text)
        fun state() = app.call("GET", "/connections").json[0]
        assertEquals("needs-password", state()["state"].asText())
        assertEquals(401, app.call("POST", "/connections/$id/unlock", UnlockRequest("wrong")).status)
        assertFalse(state()["passwordKept"].asBoolean())
        val unlocked = app.call("POST", "/connections/$id/unlock", UnlockRequest("t3-pass", remember = false))
        assertEquals(200, unlocked.status, unlocked.text)
        assertEquals("connected", unlocked.json["state"].asText())
        assertTrue(unlocked.json["passwordKept"].asBoolean())
        assertFalse(unlocked.json["remembered"].asBoolean())
        assertEquals(200, app.call("GET", "/connections/$id/tree").status)
    }

    @Test
    fun `job 5 checks a connection without saving it`() {
        fun check(request: ConnectionRequest) =
            app.call("POST", "/connections/check", ConnectionCheckRequest(request)).json
        val ok = check(postgres)
        assertTrue(ok["ok"].asBoolean(), ok.toString())
        assertTrue(ok["server"].asText().startsWith("PostgreSQL"))
        assertEquals("postgres", ok["user"].asText())
        assertTrue(ok["capabilities"].any { it.asText() == "browse" })
        assertEquals(0, app.call("GET", "/connections").json.size())
        val maria = ConnectionRequest(engine = "mysql", host = "127.0.0.1", database = "test", user = "root")
        assertTrue(check(maria)["ok"].asBoolean())
        val login = check(maria.copy(engine = "mariadb", password = "wrong"))
        assertEquals("login", login["stage"].asText(), login.toString())
        assertEquals("address", check(postgres.copy(port = 1))["stage"].asText())
        val file = check(ConnectionRequest(engine = "sqlite", database = "missing.db"))
        assertEquals("file", file["stage"].asText())
        assertTrue(file["message"].asText().contains("missing.db"))
        val redis = check(ConnectionRequest(engine = "redis", host = "127.0.0.1"))
        assertTrue(redis["server"].asText().startsWith("Redis"), redis.toString())
    }

    @Test
    fun `job 6 browses schemas, tables and one table's detail`() {
        sql(pg, "DROP SCHEMA IF EXISTS t3_shop CASCADE", "CREATE SCHEMA t3_shop",
            "CREATE TABLE t3_shop.customers (id INT PRIMARY KEY, email VARCHAR(80) NOT NULL UNIQUE)",
            "CREATE TABLE t3_shop.orders (id INT PRIMARY KEY, customer_id INT REFERENCES t3_shop.customers(id))",
            "CREATE VIEW t3_shop.big_orders AS SELECT * FROM t3_shop.orders")
        val id = save(postgres)
        val tree = app.call("GET", "/connections/$id/tree").json
        val schemas = tree["schemas"]
        assertTrue(schemas.first { it["name"].asText() == "public" }["current"].asBoolean())
        val shop = schemas.first { it["name"].asText() == "t3_shop" }
        assertFalse(shop["current"].asBoolean())
        assertEquals(listOf("big_orders" to "view", "customers" to "table", "orders" to "table"),
            shop["tables"].values().map { it["name"].asText() to it["kind"].asText() })
        val detail = app.call("GET", "/connections/$id/tables/t3_shop/customers").json
        assertEquals(listOf("id", "email"), detail["columns"].values().map { it["name"].asText() })
        assertEquals("varchar(80)", detail["columns"][1]["type"].asText())
        assertEquals(1, detail["columns"][0]["key"].asInt())
        assertEquals(2, detail["indexes"].size())
        assertTrue(detail["indexes"][0]["primary"].asBoolean())
        assertEquals("t3_shop.orders", detail["referencedBy"][0]["from"].asText())
        assertEquals("SELECT * FROM \"t3_shop\".\"customers\" LIMIT 100", detail["preview"].asText())
        val orders = app.call("GET", "/connections/$id/tables/t3_shop/orders").json
        assertEquals(listOf("customer_id"), orders["references"][0]["columns"].values().map { it.asText() })
        assertEquals(404, app.call("GET", "/connections/$id/tables/t3_shop/none").status)
        val file = save(ConnectionRequest(engine = "sqlite", database = sqliteFile()))
        val main = app.call("GET", "/connections/$file/tree").json["schemas"].single()
        assertEquals("main", main["name"].asText())
        assertEquals("t3_notes", main["tables"].single()["name"].asText())
        val notes = app.call("GET", "/connections/$file/tables/main/t3_notes").json
        assertEquals(listOf(false), notes["columns"].values().drop(1).map { it["nullable"].asBoolean() })
    }

    @Test
    fun `engines refuse malformed requests with 400`() {
        val engines = EngineRegistry()
        fun refused(engine: DatabaseEngine, request: ConnectionRequest): String =
            assertFailsWith<EngineException> { engines.findEngine(engine).buildProfile("id", "name", request, 0, 0) }
                .also { assertEquals(400, it.status) }.message
        val pg = postgres.copy(engine = "")
        assertTrue(refused(DatabaseEngine.POSTGRESQL, pg.copy(tls = "maybe")).startsWith("TLS is one of"))
        assertTrue(refused(DatabaseEngine.POSTGRESQL, pg.copy(port = 0)).contains("port"))
        assertTrue(refused(DatabaseEngine.POSTGRESQL, pg.copy(host = "db.example.com")).contains("verify"))
        assertTrue(refused(DatabaseEngine.POSTGRESQL, pg.copy(host = "a b")).contains("host"))
        assertTrue(refused(DatabaseEngine.POSTGRESQL, pg.copy(user = " ")).contains("user"))
        assertTrue(refused(DatabaseEngine.POSTGRESQL, pg.copy(database = "")).contains("database"))
        assertTrue(refused(DatabaseEngine.MYSQL, pg.copy(database = "a/b")).contains("database name"))
        assertTrue(refused(DatabaseEngine.SQLITE, ConnectionRequest(database = " ")).contains("SQLite"))
        assertTrue(refused(DatabaseEngine.REDIS, ConnectionRequest(database = "256")).contains("0 to 255"))
        assertTrue(refused(DatabaseEngine.CLICKHOUSE, pg.copy(writes = true)).contains("read-only"))
        assertTrue(refused(DatabaseEngine.DUCKDB, ConnectionRequest(options = mapOf("region" to "EU"))).contains("region"))
        // A remote host passes with verify, or through a tunnel; the engine default port fills in.
        val remote = engines.findEngine(DatabaseEngine.POSTGRESQL).buildProfile("id", "name", pg.copy(host = "db.example.com", tls = "verify"), 0, 0)
        assertEquals(5432, remote.port)
        assertEquals(400, app.call("POST", "/connections", postgres.copy(engine = "nosql")).status)
    }

    @Test
    fun `handles are unique identifiers in creation order`() {
        fun profile(id: String, name: String, createdAt: Long) = ConnectionProfile(
            id, name, DatabaseEngine.REDIS, "", null, "", "", Tls.DISABLE, false, createdAt, createdAt)
        val names = ConnectionNames.assignNames(listOf(
            profile("c", "Prod DB", 3), profile("a", "  Prod--DB!", 1), profile("b", "prod db", 2),
            profile("d", "1st", 4), profile("e", "¿?", 5), profile("f", "Prod DB 2", 6),
        ))
        assertEquals(mapOf("a" to "prod_db", "b" to "prod_db_2", "c" to "prod_db_3", "d" to "db_1st", "e" to "redis", "f" to "prod_db_2_2"), names)
    }

    @Test
    fun `errors are classified by the stage that failed`() {
        fun stage(error: Throwable, engine: DatabaseEngine = DatabaseEngine.POSTGRESQL) =
            ConnectionErrorClassifier.classify(engine, error).first
        assertEquals("driver", stage(EngineException(409, "DATABASE_DRIVER", "not installed"), DatabaseEngine.SQLITE))
        assertEquals("tunnel", stage(TunnelException("ssh exited")))
        assertEquals("file", stage(SQLException("no file", "08001"), DatabaseEngine.SQLITE))
        assertEquals("tls", stage(SQLException("x", "28000", SSLHandshakeException("bad cert"))))
        assertEquals("login", stage(SQLException("denied", "28P01")))
        assertEquals("login", stage(SQLException("Access denied", "HY000", 1045)))
        assertEquals("login", stage(SQLException("The password was wrong", "08004")))
        assertEquals("database", stage(SQLException("no db", "3D000")))
        assertEquals("address", stage(RuntimeException("wrapped", ConnectException("refused"))))
        assertEquals("tls", stage(SQLException("SSL off", "08006")))
        assertEquals("connect", stage(IllegalStateException("odd")))
        assertEquals("denied", ConnectionErrorClassifier.classify(DatabaseEngine.POSTGRESQL, SQLException("denied\nmore", "28P01")).second)
    }
}

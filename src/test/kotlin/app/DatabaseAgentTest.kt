package app

import app.datasource.ToolArgumentException
import app.datasource.ToolCallContext
import com.altatix.client.Json
import com.altatix.datasource.connection.ConnectionRequest
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlin.io.path.readLines
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

/** Job 17: the database agent's chat, with the stand-in model. */
class DatabaseAgentTest {
    private val dir = Files.createTempDirectory("t13")

    @AfterTest
    fun cleanUp() {
        sql("DROP TABLE IF EXISTS public.t13_orders")
        dir.toFile().deleteRecursively()
    }

    private fun sql(vararg statements: String) = TestApp.postgres(*statements)

    /** Saves `t13 shop` (handle t13_shop), PostgreSQL over t13_orders. */
    private fun saveShop(app: TestApp) {
        sql(
            "DROP TABLE IF EXISTS public.t13_orders",
            "CREATE TABLE public.t13_orders (id serial PRIMARY KEY, status text, total numeric)",
            "INSERT INTO public.t13_orders (status, total) VALUES ('paid', 10), ('open', 7)",
        )
        val saved = app.call("POST", "/connections", ConnectionRequest(name = "t13 shop", engine = "postgresql", host = "127.0.0.1", database = "test", user = "postgres"))
        assertEquals(200, saved.status, saved.text)
    }

    private fun step(tool: String, vararg args: Pair<String, Any>) = mapOf("tool" to tool, "args" to mapOf(*args))

    private fun calls(events: List<JsonNode>) =
        events.filter { it["step"]?.get("kind")?.asText() == "call" }.map { it["step"]["tool"].asText() }

    private fun result(events: List<JsonNode>, tool: String) =
        events.first { it["step"]?.get("kind")?.asText() == "result" && it["step"]["tool"].asText() == tool }["step"]["text"].asText()

    @Test
    fun `the agent finds the folder's database and shows a connect card, then answers a question with a SQL card`() {
        val folder = Files.createDirectories(dir.resolve("folder"))
        Files.writeString(folder.resolve(".env"), "DATABASE_URL=postgresql://postgres:t13secret@127.0.0.1:5432/test\n")
        val id = MessageDigest.getInstance("SHA-256").digest("postgresql|127.0.0.1|5432|test|postgres".toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
        val select = "SELECT status, count(*) FROM t13_orders GROUP BY status"
        val script = listOf(
            step("database_sources"),
            step("show_database_connect", "source" to id, "name" to "t13 app", "why" to "The folder's .env names it."),
            step("sql_tables", "source" to "t13_shop", "words" to listOf("t13_")),
            step("sql_describe", "source" to "t13_shop", "table" to "t13_orders"),
            step("sql_check", "source" to "t13_shop", "sql" to select),
            step("show_sql", "sql" to select.replace("t13_orders", "@t13_shop.t13_orders"), "title" to "Orders per status"),
        )
        val scriptFile = dir.resolve("script.json").also { Json.mapper.writeValue(it.toFile(), script) }
        val transcript = dir.resolve("transcript.jsonl")
        TestApp.withModel(scriptFile, transcript) { model ->
            TestApp(folder, System.getenv() + model, mysql = false).use { app ->
                saveShop(app)
                val found = app.call("POST", "/agent", mapOf("message" to "Which database does this folder use?"))
                assertEquals(200, found.status, found.text)
                assertFalse("t13secret" in found.text, found.text)
                val events = found.lines
                assertEquals(listOf("database_sources", "show_database_connect"), calls(events))
                assertTrue("- `$id` postgresql" in result(events, "database_sources") && ", password found" in found.text, found.text)
                val connect = events.single { it["type"].asText() == "card" }["card"]
                assertEquals(listOf("database_connect", id, "true", "127.0.0.1"), listOf(connect["card"], connect["data"]["source"], connect["data"]["passwordFound"], connect["data"]["host"]).map { it.asText() })
                assertEquals("answer", events.last()["type"].asText())

                val asked = app.call("POST", "/agent", mapOf("message" to "How many orders per status in @t13_shop?"))
                assertEquals(200, asked.status, asked.text)
                val steps = asked.lines
                assertEquals(listOf("sql_tables", "sql_describe", "sql_check", "show_sql"), calls(steps))
                assertTrue(result(steps, "sql_check").startsWith("Valid read statement (SELECT)."), asked.text)
                val card = steps.single { it["type"].asText() == "card" }["card"]
                assertEquals(listOf("database_sql", "Orders per status", "t13_shop", "postgresql", "false"),
                    listOf(card["card"], card["title"], card["data"]["source"], card["data"]["engine"], card["data"]["across"]).map { it.asText() })
                assertEquals("answer" to "The person now sees the statement as a card on @t13_shop, to edit and run.", steps.last()["type"].asText() to steps.last()["text"].asText())
            }
            // The system prompt carries the two skills the agent names; the others are offered.
            val system = Json.mapper.readTree(transcript.readLines().first())[0]["content"].asText()
            assertTrue("# Setting up a connection" in system && "# Answering with SQL" in system && "# When a connection fails" !in system, system)
        }
    }

    @Test
    fun `the tools refuse an unknown source, a statement naming none, Redis and SQL the source cannot read, and no model is AI_OFF`() {
        TestApp(env = emptyMap(), mysql = false).use { app ->
            saveShop(app)
            app.call("POST", "/connections", ConnectionRequest(name = "t13 cache", engine = "redis", host = "127.0.0.1", database = "7"))
            val tools = app.backend.databaseAgent.tools.tools.associateBy { it.name }
            fun refusal(tool: String, vararg args: Pair<String, Any>) = assertFailsWith<ToolArgumentException> {
                runBlocking { tools.getValue(tool).execute(Json.mapper.valueToTree(mapOf(*args)), ToolCallContext("c1")) }
            }.message

            assertEquals("There is no source @nope.", refusal("sql_tables", "source" to "nope"))
            assertEquals("There is no source `nope`.", refusal("show_database_connect", "source" to "nope", "why" to "x"))
            assertEquals("There is no source `nope`.", refusal("database_test", "source" to "nope"))
            assertTrue(refusal("show_sql", "sql" to "SELECT * FROM @nope.t", "title" to "x").startsWith("There is no source @nope."))

            assertEquals("The statement names no source.", refusal("show_sql", "sql" to "SELECT 1", "title" to "x"))
            assertEquals("@t13_cache is Redis, which has no SQL.", refusal("show_sql", "sql" to "SELECT 1", "title" to "x", "source" to "t13_cache"))

            assertTrue(refusal("sql_check", "source" to "t13_shop", "sql" to "SELECT total FROM t13_orders WHERE").startsWith("The database rejected it: "))
            assertTrue(refusal("show_sql", "sql" to "SELEC total FROM @t13_shop.t13_orders", "title" to "x").startsWith("SELEC is not run here"))

            val off = app.call("POST", "/agent", mapOf("message" to "Which database?"))
            assertEquals(409 to "AI_OFF", off.status to off.json["code"].asText(), off.text)
        }
    }
}

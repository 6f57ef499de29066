/*
 * Tests the index review end to end, and the agent session loop beneath it. The first test writes
 * a scripted plan of model turns to a JSON file and runs the review over a freshly built
 * PostgreSQL table and a one-file source folder. It then checks the streamed events, the single
 * candidate in the report, and the tool results the model read back from the transcript. The
 * second test covers the missing-model error. It also covers a review that stays running against a
 * socket that never answers: a second reader is refused and a DELETE cancels it. The third test
 * drives AgentSession directly with the in-memory Scripted model.
 */
package app

import app.datasource.SourceException
import app.datasource.SourceTool
import app.datasource.ToolArgumentException
import com.altatix.client.Json
import com.altatix.datasource.connection.ConnectionRequest
import core.AgentSession
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class IndexReviewTest {
    /**
     * Each test instance gets its own temp directory for the code folder, the script and the
     * transcript, and cleanUp deletes it.
     */
    private val dir = Files.createTempDirectory("t11")

    @AfterTest
    fun cleanUp() {
        // Runs even after a failed test, so a leftover table cannot leak into the next run; save
        // also drops the table before creating it.
        sql("DROP TABLE IF EXISTS public.t11_orders")
        dir.toFile().deleteRecursively()
    }

    /**
     * Sends statements straight to the test PostgreSQL through TestApp, bypassing the app's API;
     * used only for setup and teardown.
     */
    private fun sql(vararg statements: String) = TestApp.postgres(*statements)

    /** Saves a PostgreSQL connection over t11_orders, which has an index on (status, created_at). */
    private fun save(app: TestApp): String {
        sql(
            "DROP TABLE IF EXISTS public.t11_orders",
            "CREATE TABLE public.t11_orders (id serial PRIMARY KEY, customer_id int NOT NULL, status text, created_at timestamp)",
            "CREATE INDEX t11_orders_status ON public.t11_orders (status, created_at)",
        )
        // The returned connection id is what the review path embeds, as
        // /connections/{id}/index-reviews/t11.
        val request = ConnectionRequest(name = "t11 shop", engine = "postgresql", host = "127.0.0.1", database = "test", user = "postgres")
        val saved = app.call("POST", "/connections", request)
        // Passing saved.text as the message shows the server's error body if the save is refused.
        assertEquals(200, saved.status, saved.text)
        return saved.json["id"].asText()
    }

    @Test
    fun `the review inspects the code and the table and reports the index, refusing bad candidates`() {
        // The file lives under code/, the folder handed to TestApp, so excerpts are cited relative
        // to it, as in src/OrderRepository.kt:3.
        val code = dir.resolve("code/src/OrderRepository.kt")
        Files.createDirectories(code.parent)
        code.writeText(
            "package shop\n\nclass OrderRepository(private val db: Db) {\n    fun recentFor(customerId: Int) = db.query(\n" +
                "        \"SELECT id, status FROM public.t11_orders WHERE Customer_Id = ? ORDER BY created_at DESC\", customerId)\n}\n",
        )
        val cited = "src/OrderRepository.kt:3"
        val read = "SELECT id, status FROM public.t11_orders WHERE customer_id = 42 ORDER BY created_at DESC"
        // The defaults cite the real excerpt and a plain SELECT, so each refusal case below
        // changes just one argument.
        fun recommend(columns: List<String>, source: String = cited, query: String = read) = mapOf(
            "tool" to "recommend_index",
            "args" to mapOf("schema" to "public", "table" to "t11_orders", "columns" to columns, "source" to source, "query" to query, "reason" to "filters on customer_id"),
        )
        // One map per model turn, in order; the map keyed "tools" makes four calls in one turn.
        // The toolResults indexes below depend on this order: 0 list_tables, 1 the empty search, 2
        // the hit, 3 inspect_indexes, 4 to 7 the refusals, 8 the record and 9 the repeat.
        val script = listOf(
            mapOf("tool" to "list_tables", "args" to mapOf("schema" to "public", "words" to listOf("t11_"))),
            mapOf("tool" to "search_code", "args" to mapOf("query" to "t11_invoices")),
            mapOf("tool" to "search_code", "args" to mapOf("query" to "T11_ORDERS where customer_id")),
            mapOf("tool" to "inspect_indexes", "args" to mapOf("schema" to "public", "table" to "t11_orders")),
            mapOf(
                "tools" to listOf(
                    recommend(listOf("customer_id"), source = "src/Other.kt:1"),
                    recommend(listOf("customer")),
                    recommend(listOf("status")),
                    recommend(listOf("customer_id"), query = "DELETE FROM public.t11_orders WHERE customer_id = 42"),
                ),
            ),
            recommend(listOf("customer_id")),
            recommend(listOf("customer_id")),
            mapOf("tool" to "done", "args" to mapOf("summary" to "One index.")),
        )
        // The model reads its turns from the script file and writes its conversation to the
        // transcript, one JSON object per line.
        val scriptFile = dir.resolve("script.json").also { Json.mapper.writeValue(it.toFile(), script) }
        val transcript = dir.resolve("transcript.jsonl")
        TestApp.withModel(scriptFile, transcript) { model ->
            TestApp(folder = dir.resolve("code"), env = model).use { app ->
                val answer = app.call("GET", "/connections/${save(app)}/index-reviews/t11")
                assertEquals(200, answer.status, answer.text)
                val events = answer.lines
                assertEquals("progress", events.first()["type"].asText())
                assertTrue(events.any { it["message"]?.asText() == "Reading indexes on public.t11_orders…" }, answer.text)
                val report = events.last()
                assertEquals("report", report["type"].asText(), answer.text)
                // single() fails unless exactly one candidate survived: the accepted customer_id
                // index, not its duplicate.
                val candidate = report["report"]["candidates"].single()
                // The generated name follows idx_<table>_<columns>, and the schema, table, column
                // and index name are all double-quoted.
                assertEquals("CREATE INDEX \"idx_t11_orders_customer_id\" ON \"public\".\"t11_orders\" (\"customer_id\")", candidate["ddl"].asText())
                assertEquals(cited to read, candidate["source"].asText() to candidate["query"].asText())
                // tablesInspected is 1 because inspect_indexes was called only for t11_orders.
                assertEquals(listOf(true, 1), listOf(report["report"]["complete"].asBoolean(), report["report"]["tablesInspected"].asInt()))
                assertEquals("EXPLAIN ANALYZE", report["report"]["method"]["name"].asText(), answer.text)
            }
            // What the model read back: the first search found nothing, the refusals, then the record and the repeat.
            val toolResults = Json.mapper.readTree(transcript.readLines().last()).values()
                .filter { it["role"].asText() == "tool" }.map { it["content"].asText() }
            // The search for t11_invoices finds nothing in the code folder.
            assertEquals("No matches. Try another table, entity or query.", toolResults[1])
            // A hit starts with the cited path:line, then a newline before the excerpt.
            assertTrue(toolResults[2].startsWith("$cited\n"), toolResults[2])
            // The four refusals follow the four bad calls. The source was never returned by
            // search_code. The column customer does not exist. The column status already leads the
            // index on (status, created_at). A DELETE is not a single SELECT.
            assertEquals(
                listOf(
                    "Error: Cite a source excerpt returned by search_code.",
                    "Error: Choose distinct columns on this table in index order.",
                    "Error: An existing key already starts with these columns.",
                    "Error: Supply a single parsed SELECT.",
                ),
                toolResults.subList(4, 8),
            )
            // The second identical recommendation is refused, so the report keeps one candidate.
            assertTrue(toolResults[8].startsWith("Recorded CREATE INDEX"), toolResults[8])
            assertEquals(listOf("Error: Already recorded."), toolResults.drop(9))
        }
    }

    @Test
    fun `without a model the review fails AI_OFF, and a running review refuses a second reader and is cancelled`() {
        // With no model configured, the stream gives one progress event and then an error, here
        // for the connection id none.
        TestApp(env = emptyMap()).use { app ->
            val events = app.call("GET", "/connections/none/index-reviews/t11").lines
            assertEquals(listOf("progress", "error"), events.map { it["type"].asText() })
            assertEquals("Choose a model in Settings → AI to review indexes.", events.last()["message"].asText())
        }
        // A model that takes the request and never answers keeps the review running.
        ServerSocket(0).use { silent ->
            TestApp(env = TestApp.modelEnv(silent.localPort)).use { app ->
                val path = "/connections/${save(app)}/index-reviews/t11"
                // Runs on another thread, because the call returns only when the review's stream
                // ends.
                val first = CompletableFuture.supplyAsync { app.call("GET", path) }
                // accept waits up to 20 s for the app's model request; its arrival shows that the
                // first review is running.
                silent.soTimeout = 20_000
                silent.accept().use {
                    // The same path, requested again while the first review runs, is refused with
                    // 500.
                    val second = app.call("GET", path)
                    assertEquals(500, second.status)
                    assertEquals("This review is already running.", second.json["message"].asText())
                    // DELETE on the review path cancels the running review. The first stream then
                    // ends with neither a report nor an error event.
                    assertEquals(204, app.call("DELETE", path).status)
                    val lines = first.get(20, TimeUnit.SECONDS).lines
                    assertTrue(lines.none { it["type"].asText() in setOf("report", "error") }, lines.toString())
                }
            }
        }
    }

    /** A model answering each request with the next of [answers], keeping the requests. */
    private class Scripted(vararg val answers: AiMessage) : ChatModel {
        /**
         * The count of requests so far picks the answer, so the nth request gets the nth answer;
         * one request more than there are answers throws IndexOutOfBoundsException.
         */
        val requests = mutableListOf<ChatRequest>()
        override fun doChat(request: ChatRequest): ChatResponse =
            ChatResponse.builder().aiMessage(answers[requests.size].also { requests += request }).build()
    }

    /**
     * Wraps a single tool call with id c-<name> in an AiMessage; args default to an empty JSON
     * object.
     */
    private fun call(name: String, args: String = "{}") =
        AiMessage.from(ToolExecutionRequest.builder().id("c-$name").name(name).arguments(args).build())

    @Test
    fun `a session runs tool calls until done, hints before finishing and stops on its budget`() = runBlocking {
        val calls = mutableListOf<String>()
        // look throws SourceException for "nothing" and ToolArgumentException when at is absent;
        // otherwise it records the place. propose ends the turn.
        val tools = listOf(
            SourceTool("look", "Look.", JsonObjectSchema.builder().addStringProperty("at").build()) { args ->
                when (val at = args["at"]?.asText()) {
                    "nothing" -> throw SourceException("Nothing is there.")
                    null -> throw ToolArgumentException("at is required.", "name a place.")
                    else -> "Saw $at.".also { calls += at }
                }
            },
            SourceTool("propose", "Propose.", JsonObjectSchema.builder().build(), ends = true) { "Proposed." },
        )
        // Builds a session with a default budget of 5 and no step listener.
        fun session(model: ChatModel, budget: Int = 5) = AgentSession(model, "t11", "Be brief.", tools, emptyList(), budget)
        // A refusal reaches the model as the call's result; a hint sends `done` back until it clears.
        val model = Scripted(call("look", """{"at":"nothing"}"""), call("look"), call("done"), call("look", """{"at":"x"}"""), call("done"))
        val steps = mutableListOf<String>()
        // The listener records "kind tool" for every step, for the steps assertion below.
        val session = AgentSession(model, "t11", "Be brief.", tools, emptyList(), 10) { steps += "${it.kind} ${it.tool}" }
        // The lambda runs when the model tries to finish; a non-null text goes back to the model
        // instead of ending the turn.
        val result = session.runTurn("Go.") { if (calls.isEmpty()) "Look at something first." else null }
        assertEquals("done", result.reason)
        val answers = model.requests.last().messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        // ToolArgumentException's second text is appended after "Try:", while SourceException
        // gives just its message.
        assertEquals(listOf("Error: Nothing is there.", "Error: at is required. Try: name a place.", "Look at something first.", "Saw x."), answers)
        assertEquals(listOf("call look", "error look", "call look", "error look", "call done", "result done"), steps.take(6))
        // The model is offered the given tools in order, with done added last.
        assertEquals(listOf("look", "propose", "done"), model.requests.first().toolSpecifications().map { it.name() })

        // An answer without tool calls gets the hint too, a tool that ends the turn ends it, and the budget stops it.
        val text = AiMessage.from("All good.")
        // The plain text answer gets the hint as a user message. The next answer calls propose,
        // which ends the turn with its result as text.
        val hinted = Scripted(text, call("propose"))
        assertEquals("ended" to "Proposed.", session(hinted).runTurn("Go.") { "Are you sure?" }.let { it.reason to it.text })
        assertEquals("Are you sure?", (hinted.requests.last().messages().last { it is UserMessage } as UserMessage).singleText())
        // Without a hint lambda, a plain text answer finishes the turn with reason answered.
        assertEquals("answered", session(Scripted(text)).runTurn("Go.").reason)
        // Three look calls are scripted, but a budget of 2 stops the turn after two requests.
        val busy = Scripted(*Array(3) { call("look", """{"at":"y"}""") })
        assertEquals("budget", session(busy, 2).runTurn("Go.").reason)
        assertEquals(2, busy.requests.size)
    }
}

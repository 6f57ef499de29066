/*
 * Tests the SQL agent endpoint and the pieces it is built from against a local PostgreSQL database
 * named test. ask writes a list of scripted model steps to a temp file and starts a TestApp whose
 * environment points at a model that plays them. It then saves a connection over
 * public.t12_orders, posts the question, and returns both the streamed event lines and the last
 * request the model received, read from the transcript. Other tests call SchemaDigest and SqlTools
 * directly. cleanUp drops the test table and schema and deletes the temp directory after each
 * test.
 */
package app

import app.datasource.SourceException
import app.datasource.SqlTools
import com.altatix.client.Json
import com.altatix.datasource.agent.SchemaDigest
import com.altatix.datasource.agent.SchemaTable
import com.altatix.datasource.agent.SqlQuestion
import com.altatix.datasource.agent.SqlTurn
import com.altatix.datasource.browse.ColumnInfo
import com.altatix.datasource.connection.ConnectionRequest
import java.nio.file.Files
import java.sql.DriverManager
import kotlinx.coroutines.runBlocking
import kotlin.io.path.readLines
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

class SqlAgentTest {
    /**
     * Holds script.json and transcript.jsonl for ask; it is deleted in cleanUp.
     */
    private val dir = Files.createTempDirectory("t12")
    /**
     * Used only to count rows over JDBC, outside the app, after run_read refuses a DELETE.
     */
    private val pg = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"

    private fun sql(vararg statements: String) = TestApp.postgres(*statements)

    @AfterTest
    fun cleanUp() {
        // CASCADE also drops the 301 tables created in t12_many.
        sql("DROP TABLE IF EXISTS public.t12_orders", "DROP SCHEMA IF EXISTS t12_many CASCADE")
        dir.toFile().deleteRecursively()
    }

    /** Saves a PostgreSQL connection over t12_orders: two paid orders and one open. */
    private fun save(app: TestApp, port: Int? = null): String {
        // The table is dropped and recreated on every save, so each app starts from the same three
        // rows; describe_table later reports the serial primary key and the NOT NULL column.
        sql(
            "DROP TABLE IF EXISTS public.t12_orders",
            "CREATE TABLE public.t12_orders (id serial PRIMARY KEY, customer_email text NOT NULL, status text, total numeric)",
            "INSERT INTO public.t12_orders (customer_email, status, total) VALUES ('a@x', 'paid', 10), ('b@x', 'paid', 5), ('c@x', 'open', 7)",
        )
        // A null port leaves the default; one test passes port 1 so that connecting fails.
        val request = ConnectionRequest(name = "t12 shop", engine = "postgresql", host = "127.0.0.1", port = port, database = "test", user = "postgres")
        val saved = app.call("POST", "/connections", request)
        assertEquals(200, saved.status, saved.text)
        return saved.json["id"].asText()
    }

    /**
     * Builds one scripted model turn, a tool name with its arguments as a map, to be serialized
     * into the script file.
     */
    private fun step(tool: String, vararg args: Pair<String, Any>) = mapOf("tool" to tool, "args" to mapOf(*args))

    /** Asks [question] with the stand-in model playing [script]: the streamed events, and the messages of the model's last request. */
    private fun ask(question: SqlQuestion, script: List<Any>): Pair<List<JsonNode>, JsonNode> {
        // The script is rewritten and the transcript deleted before each ask, so the last
        // transcript line belongs to this run.
        val scriptFile = dir.resolve("script.json").also { Json.mapper.writeValue(it.toFile(), script) }
        val transcript = dir.resolve("transcript.jsonl").also { Files.deleteIfExists(it) }
        return TestApp.withModel(scriptFile, transcript) { model ->
            TestApp(env = model, mysql = false).use { app ->
                val answer = app.call("POST", "/connections/${save(app)}/sql-agent", question)
                assertEquals(200, answer.status, answer.text)
                // The last transcript line is the model's final request, whose messages show
                // everything the agent fed back to it.
                answer.lines to Json.mapper.readTree(transcript.readLines().last())
            }
        }
    }

    /**
     * Picks, in order, the content of the tool-role messages: the answers the tools returned to
     * the model.
     */
    private fun toolResults(messages: JsonNode) = messages.values().filter { it["role"].asText() == "tool" }.map { it["content"].asText() }

    @Test
    fun `a question streams its steps and ends with the checked SELECT, never with one the database rejects`() {
        val good = "SELECT status, sum(total) FROM public.t12_orders GROUP BY status"
        // The model checks the good SQL, then proposes a column named state, which does not exist,
        // and then proposes the good SQL again; only the last proposal may end the run.
        val script = listOf(
            step("list_tables", "schema" to "public", "words" to listOf("t12_")),
            step("describe_table", "table" to "t12_orders"),
            step("check_sql", "sql" to good),
            step("propose_sql", "sql" to "SELECT state FROM public.t12_orders", "explanation" to "States.", "tables" to listOf("public.t12_orders")),
            step("propose_sql", "sql" to good, "explanation" to "Totals per status.", "tables" to listOf("public.t12_orders")),
        )
        val history = listOf(SqlTurn("list the orders", "SELECT * FROM public.t12_orders"))
        val (events, messages) = ask(SqlQuestion("total of the orders per status", history = history), script)

        // Every event but the last is a step and the last is the answer, so the rejected proposal
        // produced no answer.
        assertEquals(List(events.size - 1) { "step" } + "answer", events.map { it["type"].asText() }, events.toString())
        assertEquals(
            listOf("list_tables", "describe_table", "check_sql", "propose_sql", "propose_sql"),
            events.filter { it["step"]?.get("kind")?.asText() == "call" }.map { it["step"]["tool"].asText() },
        )
        val answer = events.last()["answer"]
        // Each answer field is compared as text, with the one-element tables array unwrapped;
        // verified is true for the SQL that passed the database's check.
        assertEquals(listOf(good, "read", "public.t12_orders", "true"), listOf("sql", "kind", "tables", "verified").map { answer[it].let { v -> if (v.isArray) v.single() else v }.asText() })
        // The notes record the tool calls that succeeded before the proposals, one line each.
        assertEquals(listOf("Listed 1 tables matching t12_", "Described public.t12_orders", "Checked a SELECT"), answer["notes"].values().map { it.asText() })

        // The model read the schema, the earlier turn, and the rejection of the statement the database refused.
        val system = messages[0]["content"].asText()
        // The system message names the engine, holds a digest line for the table listing its
        // columns, and has a PostgreSQL SQL section.
        assertTrue("a PostgreSQL database" in system && "\npublic.t12_orders (table): id " in system && "# PostgreSQL SQL" in system, system)
        // Right after the system message, messages 1 and 2 replay the earlier turn as the question
        // and then its SQL.
        assertEquals(listOf("list the orders", "SELECT * FROM public.t12_orders"), (1..2).map { messages[it]["content"].asText() })
        val rejected = toolResults(messages).last()
        // The last tool result is the feedback on the refused proposal, and it names the missing
        // column.
        assertTrue(rejected.startsWith("Error: The database rejected it: ") && "state" in rejected, rejected)
    }

    @Test
    fun `a write on a read-only profile goes back refused, and no proposal, no model or no database end in an error`() {
        val delete = "DELETE FROM public.t12_orders WHERE status = 'open'"
        // The failing statement and its error in the question are appended to the user message as
        // the statement to mend. The model then proposes a DELETE and, once that is refused,
        // answers with text only.
        val (events, messages) = ask(
            SqlQuestion("remove the open orders", sql = "DELETE FROM public.t12_order", error = "relation does not exist"),
            listOf(step("propose_sql", "sql" to delete, "explanation" to "Removes them."), mapOf("text" to "I cannot.")),
        )
        // On a read-only profile, the write proposal goes back to the model as the only tool
        // result, naming the profile and asking for the matching SELECT instead.
        assertEquals("t12 shop is read-only: propose the SELECT that shows the rows this would change, and say so in the explanation.", toolResults(messages).single().removePrefix("Error: "))
        assertTrue(messages.values().first { it["role"].asText() == "user" }["content"].asText().endsWith("The statement to mend:\nDELETE FROM public.t12_order\n\nThe database answered it with: relation does not exist"))
        // A run that ends with no accepted proposal streams a final error event with code NO_SQL,
        // and its message ends with the model's last text.
        assertEquals(listOf("error", "NO_SQL"), listOf(events.last()["type"].asText(), events.last()["code"].asText()), events.toString())
        assertTrue(events.last()["message"].asText().endsWith("I cannot."))

        // With an empty environment, the only line streamed is an AI_OFF error.
        TestApp(env = emptyMap(), mysql = false).use { app ->
            val lines = app.call("POST", "/connections/${save(app)}/sql-agent", SqlQuestion("orders")).lines
            assertEquals(listOf("error" to "AI_OFF"), lines.map { it["type"].asText() to it["code"].asText() })
        }
        // With a model configured but the profile on port 1, the only line streamed is a
        // DATABASE_CONNECT error.
        TestApp(env = TestApp.modelEnv(1), mysql = false).use { app ->
            val lines = app.call("POST", "/connections/${save(app, port = 1)}/sql-agent", SqlQuestion("orders")).lines
            assertEquals(listOf("error" to "DATABASE_CONNECT"), lines.map { it["type"].asText() to it["code"].asText() })
        }
    }

    @Test
    fun `the digest describes the closest tables, names the next and counts the rest`() {
        // Builds a table in public whose columns are all text.
        fun table(name: String, vararg columns: String) = SchemaTable("public", name, "table", columns.map { ColumnInfo(it, "text", true) })
        val tables = listOf(
            table("zeta"), table("order_items", "order_id", "qty"), table("audit", "id", "customer_email"), table("alpha"),
            table("orders", "id", "customer_id", "status"), table("customers", "id", "email"), table("beta"),
        )
        // At most 3 tables are described with their columns and 2 more are only named; the rest
        // are counted in left.
        val digest = SchemaDigest(describedLimit = 3, namedLimit = 2)
        // customers and orders score 11 each (name word, whole name, one column), order_items 5, audit 2 by columns only.
        val selection = digest.select("customers emails and their orders", null, tables)
        assertEquals(listOf("customers", "orders", "order_items"), selection.full.map { it.name })
        // After the three described tables, alpha and audit are named, and the 2 left over, zeta
        // and beta, are only counted.
        assertEquals(listOf("alpha", "audit"), selection.names.map { it.name })
        assertEquals(2, selection.left)
        // A hint naming a table outweighs the question's words.
        assertEquals("audit", digest.select("customers emails", "SELECT * FROM public.audit", tables).full.first().name)
        // The word purchase in the question is enough to rank the purchases table first.
        assertEquals("purchases", digest.select("each purchase", null, tables + table("purchases")).full.first().name)
        // A schema within the limit is described whole.
        assertEquals(tables, SchemaDigest().select("nothing", null, tables).full)
    }

    @Test
    fun `the tools page tables, describe one, find columns, peek at values and run reads only`() {
        // Creates 301 tables, t12_x0 through t12_x300, in t12_many, which pushes list_tables onto
        // a second page.
        sql(
            "DROP SCHEMA IF EXISTS t12_many CASCADE",
            "CREATE SCHEMA t12_many",
            "DO \$\$ BEGIN FOR i IN 0..300 LOOP EXECUTE format('CREATE TABLE t12_many.t12_x%s (id int)', i); END LOOP; END \$\$",
        )
        TestApp(mysql = false).use { app ->
            val resolved = runBlocking { app.backend.connections.resolveConnection(save(app)) }
            sql("CREATE TABLE t12_many.t12_orders (id int)")
            val tools = SqlTools(app.backend.connections, resolved, includeData = true).tools().associateBy { it.name }
            // Parses the JSON argument text and runs the named tool's handler, blocking until it
            // finishes.
            fun run(tool: String, args: String) = runBlocking { tools.getValue(tool).handler(Json.mapper.readTree(args)) }

            val first = run("list_tables", """{"schema":"t12_many"}""").lines()
            // 302 tables (301 plus t12_orders) give page 1 a header, 300 names and a closing
            // "More" line, 302 lines in all. Page 2 holds the header and the last 2 names, and the
            // schema matches regardless of case.
            assertEquals(listOf("302 tables; page 1 of 2.", "More on page 2."), listOf(first.first(), first.last()))
            assertEquals(302, first.size)
            assertEquals(3, run("list_tables", """{"schema":"T12_MANY","page":2}""").lines().size)
            // Words match regardless of case, so X30 finds t12_x30 and t12_x300.
            assertEquals("2 tables matching x30; page 1 of 1.", run("list_tables", """{"schema":"t12_many","words":["X30"]}""").lines().first())

            assertEquals(
                "public.t12_orders: 4 columns.\nid serial PK\ncustomer_email text NOT NULL\nstatus text\ntotal numeric",
                run("describe_table", """{"table":"public.t12_orders"}"""),
            )
            // An unqualified name found in two schemas is refused rather than picked.
            assertEquals(
                "t12_orders is in 2 schemas (public, t12_many): name it schema.table.",
                assertFailsWith<SourceException> { run("describe_table", """{"table":"t12_orders"}""") }.message,
            )
            // EMAIL matches customer_email regardless of case, and only the public table has such
            // a column; an empty word list is refused.
            assertEquals("1 columns:\npublic.t12_orders.customer_email text", run("find_columns", """{"words":["EMAIL"]}"""))
            assertFailsWith<SourceException> { run("find_columns", """{"words":[]}""") }

            // Each distinct value is listed with its count, here paid 2 and then open 1; the
            // column name matches regardless of case.
            assertEquals(
                "2 distinct values of public.t12_orders.status, with counts:\npaid — 2\nopen — 1",
                run("peek_values", """{"table":"public.t12_orders","column":"STATUS"}"""),
            )
            // run_read prints the row count, then the header, then one row per line.
            assertTrue(run("run_read", """{"sql":"SELECT id FROM public.t12_orders ORDER BY id"}""").startsWith("3 rows.\nid\n1\n2\n3"))
            assertEquals(
                "run_read runs reads only. Check a write with check_sql, then propose it.",
                assertFailsWith<SourceException> { run("run_read", """{"sql":"DELETE FROM public.t12_orders"}""") }.message,
            )
            // The refused DELETE left all 3 rows in place.
            assertEquals(3, DriverManager.getConnection(pg).use { c -> c.createStatement().executeQuery("SELECT count(*) FROM public.t12_orders").use { it.next(); it.getInt(1) } })
            // Without data, the tools that read rows are not offered.
            assertEquals(listOf("list_tables", "describe_table", "find_columns", "check_sql", "propose_sql"), SqlTools(app.backend.connections, resolved, false).tools().map { it.name })
        }
    }
}

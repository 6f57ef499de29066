package app

import app.datasource.AnalyzeJsonMethod
import app.datasource.ExplainAnalyzeMethod
import app.datasource.ExplainAnalyzer
import app.datasource.ExplainJsonMethod
import app.datasource.SqlServerPlanReader
import app.datasource.referencedTables
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.index.ClickHousePlans
import com.altatix.datasource.index.ClickHousePlans.Step
import com.altatix.datasource.index.IndexProbe
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IndexPlanTest {
    private fun sql(connection: Connection, vararg statements: String) =
        connection.use { c -> statements.forEach { s -> c.createStatement().use { it.execute(s) } } }

    /** The SQL sent to [answering] connections. */
    private val sent = mutableListOf<String>()

    /** A connection (catalog shop, schema public) whose every query answers [rows], one a row. */
    private fun answering(vararg rows: String): Connection {
        var row = -1
        fun <T> fake(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args) })
        val result = fake(ResultSet::class.java) { name, _ -> if (name == "next") ++row < rows.size else if (name == "getString") rows[row] else null }
        val statement = fake(Statement::class.java) { name, args -> if (name == "executeQuery") result.also { sent += args!![0] as String } else null }
        return fake(Connection::class.java) { name, _ ->
            when (name) { "createStatement" -> statement; "getCatalog" -> "shop"; "getSchema" -> "public"; else -> null }
        }
    }

    @Test
    fun `a probe reports the index the engine used, and not one it could not use`() {
        val sqlite = Files.createTempFile("t10", ".db")
        val table = "CREATE TABLE t10_orders (id int PRIMARY KEY, customer int, total int)"
        val pg = { DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "") }
        sql(pg(), "DROP TABLE IF EXISTS t10_orders", table, "INSERT INTO t10_orders SELECT g, g % 500, g FROM generate_series(1, 20000) g",
            "CREATE INDEX t10_customer ON t10_orders (customer)", "CREATE INDEX t10_total ON t10_orders (total)", "ANALYZE t10_orders")
        sql(DriverManager.getConnection("jdbc:sqlite:$sqlite"), table, "CREATE INDEX t10_customer ON t10_orders (customer)")
        TestApp().use { app ->
            val maria = { app.backend.drivers.connect(DatabaseDriver.MYSQL, "jdbc:mysql://127.0.0.1:3306/test", Properties().apply { setProperty("user", "root") }) }
            sql(maria(), "DROP TABLE IF EXISTS t10_orders", table, "INSERT INTO t10_orders SELECT seq, seq % 500, seq FROM seq_1_to_20000",
                "CREATE INDEX t10_customer ON t10_orders (customer)", "ANALYZE TABLE t10_orders")
            try {
                val targets = listOf(
                    ConnectionRequest("t10 pg", "postgresql", "127.0.0.1", database = "test", user = "postgres") to "public",
                    ConnectionRequest("t10 my", "mysql", "127.0.0.1", database = "test", user = "root") to "test",
                    ConnectionRequest("t10 maria", "mariadb", "127.0.0.1", database = "test", user = "root") to "test",
                    ConnectionRequest("t10 lite", "sqlite", database = sqlite.toString()) to "main",
                )
                val ids = targets.map { (request, schema) ->
                    val id = app.call("POST", "/connections", request).json["id"].asText()
                    val probe = { query: String ->
                        app.call("POST", "/connections/$id/index-plan", IndexProbe(schema, "t10_orders", listOf("customer"), query))
                    }
                    val used = probe("SELECT total FROM t10_orders WHERE customer = 7")
                    assertEquals(200, used.status, used.text)
                    assertEquals(listOf("t10_customer"), used.json["used"].values().map { it.asText() }, request.engine)
                    assertTrue(used.json["plan"].asText().contains("t10_customer"), request.engine)
                    val unused = probe("SELECT total FROM t10_orders WHERE customer + 0 = 7")
                    assertEquals(emptyList<String>(), unused.json["used"].values().map { it.asText() }, request.engine)
                    id
                }
                // Executing methods time the query; an index that does not start with the columns is no candidate.
                val id = ids.first()
                val timed = app.call("POST", "/connections/$id/index-plan",
                    IndexProbe("public", "t10_orders", listOf("total"), "SELECT id FROM t10_orders WHERE customer = 7 AND total > 0"))
                assertEquals(emptyList<String>(), timed.json["used"].values().map { it.asText() })
                assertTrue(timed.json["millis"].asDouble() > 0.0, timed.text)
                // Plain EXPLAIN reads the engine's plan column: DuckDB's is its second.
                val duck = app.call("POST", "/connections", ConnectionRequest("t10 duck", "duckdb")).json["id"].asText()
                val duckPlan = app.call("POST", "/connections/$duck/index-plan", IndexProbe("main", "t", listOf("i"), "SELECT i FROM range(10) t(i) WHERE i = 3"))
                assertTrue(duckPlan.json["plan"].asText().contains("RANGE"), duckPlan.text)
                for (bad in listOf(IndexProbe("public", "t10_orders", listOf("total"), "DELETE FROM t10_orders"),
                    IndexProbe("public", "t10_orders", emptyList(), "SELECT 1"),
                    IndexProbe("public", "t10_orders", listOf("total"), "SELECT 1 ::: 2"))) {
                    val refused = app.call("POST", "/connections/$id/index-plan", bad)
                    assertEquals(422 to "DATABASE_REFUSED", refused.status to refused.json["code"].asText(), bad.query)
                }
            } finally {
                sql(pg(), "DROP TABLE IF EXISTS t10_orders")
                sql(maria(), "DROP TABLE IF EXISTS t10_orders")
                Files.deleteIfExists(sqlite)
            }
        }
    }

    @Test
    fun `MySQL's method follows the server version, and its tree names the indexes that ran`() {
        for ((version, method) in listOf("5.7.44" to ExplainJsonMethod, "8.0" to ExplainJsonMethod, "8.0.17" to ExplainJsonMethod,
            "8.0.19-log" to ExplainAnalyzer.plainAnalyzer, "8.0.21" to ExplainAnalyzer.treeAnalyzer, "9.1.0" to ExplainAnalyzer.treeAnalyzer,
            "5.5.5-10.11.19-MariaDB-0+deb12u1" to AnalyzeJsonMethod, "11.4.2-MariaDB" to AnalyzeJsonMethod)) {
            assertEquals(method, ExplainAnalyzer.forVersion(version), version)
        }
        val tree = """
            -> Nested loop inner join  (cost=2.1 rows=3) (actual time=0.05..2.5 rows=3 loops=1)
                -> Covering index lookup on o using `idx_a` (a=1)  (cost=0.35 rows=1) (actual time=0.02..0.03 rows=1 loops=1)
                -> Index range scan on o using idx_b over (b < 3)  (cost=0.35 rows=1) (actual time=0.01..0.01 rows=0 loops=0)
                -> Single-row index lookup on c using idx_c (id=o.c)  (cost=0.35 rows=1) (actual time=0.01..0.01 rows=1 loops=3)
                -> Index scan on o using idx_d  (cost=0.35 rows=1) (never executed)
        """.trimIndent()
        val plan = ExplainAnalyzer.treeAnalyzer.planIndex(answering(tree),
            IndexProbe("shop", "orders", listOf("a"), "SELECT * FROM orders o JOIN customers c ON c.id = o.c WHERE a = 1"),
            setOf("idx_a", "idx_b", "idx_c", "idx_d"))
        assertEquals(listOf("idx_a"), plan.used)
        assertEquals(2.5, plan.millis)
        assertTrue(sent.last().startsWith("EXPLAIN ANALYZE FORMAT=TREE SELECT"))
    }

    @Test
    fun `JSON plans count keys on the probed table, executed ones when the method runs the query`() {
        val json = """{"query_block": {"select_id": 1, "r_loops": 1, "r_total_time_ms": 1.25, "nested_loop": [
            {"table": {"table_name": "o", "key": "idx_a", "r_loops": 1}},
            {"table": {"table_name": "o", "key": "idx_b", "r_loops": 0}},
            {"table": {"table_name": "c", "key": "idx_c", "r_loops": 1}},
            {"block-nl-join": {"table": {"table_name": "o", "key": "idx_d"}}}]}}"""
        val probe = IndexProbe("shop", "orders", listOf("a"), "SELECT * FROM orders o, customers c WHERE o.a = c.id")
        val keys = setOf("idx_a", "idx_b", "idx_c", "idx_d")
        val analyzed = AnalyzeJsonMethod.planIndex(answering(json), probe, keys)
        assertEquals(setOf("idx_a"), analyzed.used.toSet())
        assertEquals(1.25, analyzed.millis)
        assertEquals("ANALYZE FORMAT=JSON SELECT", sent.last().take(26))
        val explained = ExplainJsonMethod.planIndex(answering(json.replace("1.25", "\"1.25\"")), probe, keys)
        assertEquals(setOf("idx_a", "idx_b", "idx_d"), explained.used.toSet())
        assertNull(explained.millis)
    }

    @Test
    fun `CockroachDB's analysed plan counts indexes only in nodes that ran`() {
        val plan = """
            planning time: 400µs
            execution time: 2.5ms
            distribution: local

            • lookup join
            │ actual row count: 3
            │ table: orders@orders_b_idx
            │
            └── • scan
                  actual row count: 3
                  table: orders@orders_a_idx
                  spans: /1-/2

            • scan
              estimated row count: 1
              table: orders@orders_c_idx
        """.trimIndent().lines().toTypedArray()
        val probe = IndexProbe("public", "orders", listOf("a"), "SELECT * FROM public.orders o WHERE a = 1")
        val result = ExplainAnalyzeMethod.planIndex(answering(*plan), probe, setOf("orders_a_idx", "orders_b_idx", "orders_c_idx"))
        assertEquals(listOf("orders_b_idx", "orders_a_idx"), result.used)
        assertEquals(2.5, result.millis)
        assertTrue(sent.last().startsWith("EXPLAIN ANALYZE (VERBOSE) SELECT"))
        assertEquals(0.4, ExplainAnalyzeMethod.planIndex(answering("execution time: 400µs"), probe, emptySet()).millis!!, 1e-9)
    }

    @Test
    fun `referenced tables are those that name only the probed table`() {
        val probe = { query: String -> IndexProbe("shop", "orders", listOf("a"), query) }
        assertEquals(setOf("o"), referencedTables(probe("SELECT * FROM orders o JOIN shop.customers c ON c.id = o.c"), "shop"))
        assertEquals(setOf("orders"), referencedTables(probe("SELECT * FROM shop.orders o"), null, false))
        assertEquals(emptySet(), referencedTables(probe("SELECT * FROM other.orders"), "shop"))
        assertEquals(emptySet(), referencedTables(probe("SELECT * FROM orders x, customers x"), "shop"))
        assertEquals(emptySet(), referencedTables(probe("SELECT * FROM orders"), "other"))
        assertEquals(emptySet(), referencedTables(probe("SELECT FROM WHERE"), "shop"))
    }

    @Test
    fun `ClickHouse steps narrow when they read fewer granules than there are`() {
        val lines = """
            Expression ((Projection + Before ORDER BY))
              ReadFromMergeTree (default.orders)
              Indexes:
                MinMax
                  Keys:
                    day
                  Granules: 10/10
                PrimaryKey
                  Keys:
                    customer
                  Condition: (customer in [7, 7])
                  Granules: 2/10
                Skip
                  Name: idx_total
                  Granules: 3
                Skip
                  Name: idx_note
                  Granules: 1/2
        """.trimIndent().lines()
        assertEquals(listOf(Step("MinMax", null, false), Step("PrimaryKey", null, true), Step("Skip", "idx_total", false),
            Step("Skip", "idx_note", true)), ClickHousePlans.parseSteps(lines))
        val plan = ClickHousePlans.planIndex(answering(*lines.toTypedArray()), IndexProbe("default", "orders", listOf("customer"), "SELECT 1"),
            setOf("primary key (sparse, not unique)", "idx_total", "idx_note"))
        assertEquals(listOf("primary key (sparse, not unique)", "idx_note"), plan.used)
    }

    @Test
    fun `SQL Server's actual plan names indexes that executed on the probed table`() {
        fun relOp(table: String, index: String, executions: Int) = """<RelOp><RunTimeInformation>
            <RunTimeCountersPerThread Thread="0" ActualExecutions="$executions"/></RunTimeInformation>
            <IndexScan><Object Database="[shop]" Schema="[dbo]" Table="[$table]" Index="[$index]"/></IndexScan></RelOp>"""
        val xml = """<ShowPlanXML xmlns="http://schemas.microsoft.com/sqlserver/2004/07/showplan"><QueryPlan>
            <QueryTimeStats CpuTime="1" ElapsedTime="3"/>
            ${relOp("orders", "ix_a", 1)}${relOp("orders", "ix_b", 0)}${relOp("customers", "ix_c", 1)}${relOp("orders", "ix_a]]x", 2)}
            </QueryPlan></ShowPlanXML>"""
        val probe = IndexProbe("dbo", "orders", listOf("a"), "SELECT 1")
        val plan = SqlServerPlanReader.parseShowPlan(xml, "shop", probe, setOf("ix_a", "ix_b", "ix_c", "ix_a]x"))
        assertEquals(listOf("ix_a", "ix_a]x"), plan.used)
        assertEquals(3.0, plan.millis)
        assertEquals(emptyList<String>(), SqlServerPlanReader.parseShowPlan(xml, "other", probe, setOf("ix_a")).used)
        assertFailsWith<SQLException> { SqlServerPlanReader.parseShowPlan("<ShowPlanXML/>", "shop", probe, setOf("ix_a")) }
    }
}

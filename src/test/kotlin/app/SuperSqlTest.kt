/*
 * Tests cross-database queries in which @handle references in one SQL text name saved connections.
 * The first test seeds a PostgreSQL table and a SQLite file, saves them as pg and lite, and posts
 * statements to /supersql. It checks the joined rows, the row count each source brought, and that
 * writes are refused. QueryRefScanner.findRefs, replaceRefs and SuperSqlExecutor.buildLoads are
 * then checked on their own with fixed handle sets.
 */
package app

import app.datasource.EngineException
import app.datasource.QueryRefScanner
import app.datasource.SuperSqlExecutor
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SuperSqlTest {
    private val pgUrl = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"

    /**
     * Opens a fresh connection for each call, and a string with several statements separated by
     * ';' runs in one execute.
     */
    private fun pg(sql: String) = DriverManager.getConnection(pgUrl).use { it.createStatement().execute(sql) }

    @Test
    fun `supersql joins a PostgreSQL table with a SQLite table, and brings a sub-query's rows`() {
        val folder = Files.createTempDirectory("t6")
        // Three orders: customer 1 has totals 5 and 30, and customer 2 has 20.
        pg("DROP TABLE IF EXISTS t6_orders; CREATE TABLE t6_orders (id int, customer_id int, total int)")
        pg("INSERT INTO t6_orders VALUES (1, 1, 5), (2, 2, 20), (3, 1, 30)")
        DriverManager.getConnection("jdbc:sqlite:${folder.resolve("shop.db")}").use {
            it.createStatement().executeUpdate("CREATE TABLE t6_customers (id integer, name text)")
            it.createStatement().executeUpdate("INSERT INTO t6_customers VALUES (1, 'Ann'), (2, 'Bo')")
        }
        // The finally block drops t6_orders and deletes the folder even when an assertion fails
        // inside.
        try {
            TestApp(folder).use { app ->
                val saved = app.call(
                    "POST", "/connections",
                    mapOf("name" to "pg", "engine" to "postgresql", "host" to "127.0.0.1", "port" to 5432, "database" to "test", "user" to "postgres"),
                )
                assertEquals(200, saved.status, saved.text)
                assertEquals(200, app.call("POST", "/connections", mapOf("name" to "lite", "engine" to "sqlite", "database" to "shop.db")).status)
                fun run(sql: String, source: String? = null) = app.call("POST", "/supersql", mapOf("sql" to sql, "source" to source))

                val joined = run(
                    "SELECT o.id, c.name FROM @pg.public.t6_orders o JOIN @lite.t6_customers c ON c.id = o.customer_id ORDER BY o.id",
                )
                assertEquals(200, joined.status, joined.text)
                // across is true because two sources take part, and row values come back as
                // strings even for integer columns.
                assertEquals(true, joined.json["across"].asBoolean())
                assertEquals("[[\"1\",\"Ann\"],[\"2\",\"Bo\"],[\"3\",\"Ann\"]]", joined.json["page"]["rows"].toString())
                // Each referenced table is brought once, labeled with the reference as written,
                // along with its row count: 3 orders and 2 customers.
                val brought = joined.json["brought"].toList().map { b -> b["label"].asString() to b["rows"].asLong() }
                assertEquals(listOf("@pg.public.t6_orders" to 3L, "@lite.t6_customers" to 2L), brought)

                // The inner SELECT runs on pg, where totals above 10 are orders 2 and 3, so 2 rows
                // are brought.
                val sub = run("SELECT q.id FROM @pg(SELECT id FROM t6_orders WHERE total > 10) q ORDER BY q.id")
                assertEquals(200, sub.status, sub.text)
                assertEquals("[[\"2\"],[\"3\"]]", sub.json["page"]["rows"].toString())
                assertEquals(listOf(2L), sub.json["brought"].toList().map { b -> b["rows"].asLong() })

                // One source and no sub-query runs there, in its own SQL; no @ runs on the source given.
                val single = run("SELECT count(*) FROM @pg.t6_orders WHERE total > 10")
                assertEquals(false to "[[\"2\"]]", single.json["across"].asBoolean() to single.json["page"]["rows"].toString())
                // Given the source @lite and no @ in the text, the count of 2 customers runs
                // there.
                assertEquals("[[\"2\"]]", run("SELECT count(*) FROM t6_customers", "@lite").json["page"]["rows"].toString())

                // Across sources a statement only reads, and a pull only reads; a statement needs a source.
                val write = run("DELETE FROM @pg.t6_orders WHERE customer_id IN (SELECT id FROM @lite.t6_customers)")
                assertEquals(403 to "DATABASE_READ_ONLY", write.status to write.json["code"].asString())
                val pull = run("SELECT * FROM @pg(DELETE FROM t6_orders RETURNING id) d")
                assertEquals(403 to "DATABASE_READ_ONLY", pull.status to pull.json["code"].asString())
                val nowhere = run("SELECT 1")
                assertEquals(400 to "DATABASE_REQUEST", nowhere.status to nowhere.json["code"].asString())
                // Neither refused statement removed a row: all 3 orders remain.
                assertEquals(3L, DriverManager.getConnection(pgUrl).use {
                    it.createStatement().executeQuery("SELECT count(*) FROM t6_orders").apply { next() }.getLong(1)
                })
            }
        } finally {
            pg("DROP TABLE IF EXISTS t6_orders")
            folder.toFile().deleteRecursively()
        }
    }

    @Test
    fun `the scanner skips strings, comments and quoted names, keeps quoted parts and reads sub-queries`() {
        val handles = setOf("pg", "lite")
        // The @x forms sit in a string, a quoted name and two comments, and are all skipped. @LITE
        // matches lite regardless of case, while @v and @@y are left untouched.
        val sql = "SELECT '@x.a', \"@x.b\" FROM @pg.public.\"Or\"\"ders\" o -- @x.c\n" +
            "JOIN /* @x.d */ @LITE.[cust] c ON true JOIN @pg(SELECT f(')') FROM t) q ON true WHERE @v = 1 AND @@y"
        val refs = QueryRefScanner.findRefs(sql, handles)
        assertEquals(listOf("pg", "lite", "pg"), refs.map { it.handle })
        // parts keep the quoting as written. table joins the parts with dots, and tableName
        // unquotes the last part, turning a doubled quote into one and stripping brackets.
        assertEquals(listOf("public", "\"Or\"\"ders\""), refs[0].parts)
        assertEquals("public.\"Or\"\"ders\"" to "Or\"ders", refs[0].table to refs[0].tableName)
        assertEquals("[cust]" to "cust", refs[1].table to refs[1].tableName)
        // A ')' inside a string does not close the sub-query, and start..end spans from '@' to the
        // closing parenthesis.
        assertEquals("SELECT f(')') FROM t" to null, refs[2].query to refs[2].table)
        assertEquals("@pg(SELECT f(')') FROM t)", sql.substring(refs[2].start, refs[2].end))
        // replaceRefs swaps each reference's span for the text given for it and keeps the rest,
        // strings and comments included.
        assertEquals(
            "SELECT '@x.a', \"@x.b\" FROM T0 o -- @x.c\nJOIN /* @x.d */ T1 c ON true JOIN T2 q ON true WHERE @v = 1 AND @@y",
            QueryRefScanner.replaceRefs(sql, refs) { "T" + refs.indexOf(it) },
        )

        val unknown = assertFailsWith<EngineException> { QueryRefScanner.findRefs("SELECT * FROM @shop.orders", handles) }
        assertEquals(404, unknown.status)
        // An unknown handle answers 404, and the message lists the known handles in sorted order.
        assertEquals("There is no source @shop. Sources: @lite, @pg.", unknown.message)
        // A sub-query with no closing parenthesis is refused.
        assertFailsWith<EngineException> { QueryRefScanner.findRefs("SELECT * FROM @pg(SELECT 1", handles) }
    }

    @Test
    fun `buildLoads names each loaded table once per source, suffixing collisions`() {
        val refs = QueryRefScanner.findRefs(
            "SELECT * FROM @pg.orders, @pg.Orders, @lite.orders, @pg.orders, @pg(SELECT 1), @pg(SELECT 2), @pg.query",
            setOf("pg", "lite"),
        )
        // Names are made unique per source regardless of case, so Orders becomes Orders_2, while a
        // repeat of orders reuses the name and lite.orders needs no suffix. Sub-queries take the
        // name query, so the second is query_2 and the literal table @pg.query becomes query_3.
        val loads = SuperSqlExecutor.buildLoads(refs, mapOf("pg" to "id-pg", "lite" to "id-lite"))
        assertEquals(
            listOf("pg.orders", "pg.Orders_2", "lite.orders", "pg.orders", "pg.query", "pg.query_2", "pg.query_3"),
            loads.map { "${it.schema}.${it.table}" },
        )
        // Each load carries the connection id mapped from its handle.
        assertEquals(listOf("id-pg", "id-lite"), loads.map { it.connection }.distinct())
        // A table load is labeled with its reference, and a sub-query load with @pg(…).
        assertEquals("@pg.orders" to "@pg(…)", loads[0].label to loads[4].label)
    }
}

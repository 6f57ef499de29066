/*
 * Tests the query API and its statement guard and parser. The API is exercised on PostgreSQL,
 * MySQL, SQLite and DuckDB, and under the mariadb engine name, which reuses the MySQL URL. The
 * TestApp starts lazily, so tests that touch only SqlStatementGuard or SqlStatementParser never
 * start it. save seeds a three-row t5_items through direct JDBC and then saves a connection over
 * /connections. The query tests post to /queries and follow the returned run id through /next,
 * commit, rollback and DELETE. The tests also cover timeouts, cancellation, idle closing in a
 * separate QueryManager, and a connection cancelled while it opens.
 */
package app

import app.datasource.CancellableStatement
import app.datasource.EngineException
import app.datasource.ResolvedConnectionSource
import app.datasource.SqlStatementGuard
import app.datasource.SqlStatementParser
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.query.QueryRequest
import com.altatix.datasource.query.StatementKind
import com.altatix.datasource.query.ValueKind
import java.nio.file.Files
import java.sql.Types
import java.util.Properties
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class QueryTest {
    private val dir = Files.createTempDirectory("t5")
    /**
     * Kept as a Lazy so cleanUp can ask whether the app ever started.
     */
    private val started = lazy { TestApp() }
    private val app by started
    /**
     * mariadb shares the MySQL URL, so both engine names run against the same server.
     */
    private val urls = mapOf(
        "postgresql" to "jdbc:postgresql://127.0.0.1:5432/test?user=postgres",
        "mysql" to "jdbc:mysql://127.0.0.1:3306/test?user=root",
        "mariadb" to "jdbc:mysql://127.0.0.1:3306/test?user=root",
        "sqlite" to "jdbc:sqlite:$dir/t5.db",
        "duckdb" to "jdbc:duckdb:$dir/t5.duckdb",
    )

    @AfterTest
    fun cleanUp() {
        // Skipped when no test started the app; only the server tables are dropped, because the
        // SQLite and DuckDB files go with dir.
        if (started.isInitialized()) {
            for (engine in listOf("postgresql", "mysql")) sql(engine, "DROP TABLE IF EXISTS t5_items")
            app.close()
        }
        dir.toFile().deleteRecursively()
    }

    /**
     * SQLite connects through its own JDBC driver. The other engines go through the app's driver
     * registry, and any engine not listed, mariadb included, uses the MySQL driver.
     */
    private fun sql(engine: String, vararg statements: String) =
        when (engine) {
            "sqlite" -> org.sqlite.JDBC().connect(urls.getValue(engine), Properties())
            "postgresql" -> app.backend.drivers.connect(DatabaseDriver.POSTGRESQL, urls.getValue(engine), Properties())
            "duckdb" -> app.backend.drivers.connect(DatabaseDriver.DUCKDB, urls.getValue(engine), Properties())
            else -> app.backend.drivers.connect(DatabaseDriver.MYSQL, urls.getValue(engine), Properties())
        }.use { c -> statements.forEach { c.createStatement().use { s -> s.execute(it) } } }

    /** Saves [engine]'s connection, over a three-row t5_items. */
    private fun save(engine: String, writes: Boolean = true): String {
        sql(engine, "DROP TABLE IF EXISTS t5_items", "CREATE TABLE t5_items (id INT PRIMARY KEY, qty INT)",
            "INSERT INTO t5_items VALUES (1, 10), (2, 20), (3, 30)")
        // For the file engines the host is empty and the database is the URL after its last colon,
        // so jdbc:sqlite:<dir>/t5.db gives <dir>/t5.db.
        val file = engine == "sqlite" || engine == "duckdb"
        val request = ConnectionRequest(
            name = "t5 $engine", engine = engine, host = if (file) "" else "127.0.0.1",
            database = if (file) urls.getValue(engine).substringAfterLast(':') else "test",
            user = if (engine == "postgresql") "postgres" else if (file) "" else "root", writes = writes,
        )
        val saved = app.call("POST", "/connections", request)
        assertEquals(200, saved.status, saved.text)
        return saved.json["id"].asText()
    }

    private fun query(body: Map<String, Any?>) = app.call("POST", "/queries", body)

    /**
     * Turns each row into a list of strings, keeping JSON null as null.
     */
    private fun rows(answer: TestApp.Answer) = answer.json["rows"].values().map { row -> row.values().map { if (it.isNull) null else it.asText() } }

    /**
     * Compares status and code as one pair, so a failure shows both alongside the body.
     */
    private fun assertRefused(status: Int, code: String, answer: TestApp.Answer) =
        assertEquals(status to code, answer.status to answer.json["code"]?.asText(), answer.text)

    @Test
    fun `a read pages through the rows on every engine`() {
        for (engine in urls.keys) {
            val id = save(engine)
            // The recursive CTE yields 1 to 250, so a pageSize of 100 gives pages of 100, 100 and
            // 50 rows.
            val sql = "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 250) SELECT i FROM n"
            val first = query(mapOf("connection" to id, "sql" to sql, "pageSize" to 100))
            assertEquals(200, first.status, "$engine: ${first.text}")
            val run = first.json["id"].asText()
            // The first query returns page one; two /next calls fetch the rest.
            val pages = listOf(first) + List(2) { app.call("POST", "/queries/$run/next") }
            assertEquals(listOf(100, 100, 50), pages.map { it.json["rows"].size() }, engine)
            assertEquals(listOf(true, true, false), pages.map { it.json["more"].asBoolean() }, engine)
            assertEquals(listOf(100L, 200L, 250L), pages.map { it.json["rowsRead"].asLong() }, engine)
            // The look-ahead row opens the next page.
            assertEquals(listOf("1", "101", "201"), pages.map { rows(it)[0][0] }, engine)
            // Once the last page is read the run is gone, so another /next is 404.
            assertRefused(404, "DATABASE_NOT_FOUND", app.call("POST", "/queries/$run/next"))
            // DELETE closes a result still held.
            val held = query(mapOf("connection" to id, "sql" to sql, "pageSize" to 10)).json["id"].asText()
            assertEquals(204, app.call("DELETE", "/queries/$held").status)
            assertRefused(404, "DATABASE_NOT_FOUND", app.call("POST", "/queries/$held/next"))
        }
    }

    @Test
    fun `a write waits for confirmation, then for commit or rollback`() {
        for (engine in urls.keys) {
            val id = save(engine)
            val update = mapOf("connection" to id, "sql" to "UPDATE t5_items SET qty = qty + 1")
            // An UPDATE with no WHERE is refused without confirmWrite, and the message warns that
            // it touches every row.
            val unconfirmed = query(update)
            assertRefused(409, "DATABASE_WRITE_UNCONFIRMED", unconfirmed)
            assertTrue("every row" in unconfirmed.json["message"].asText())
            val held = query(update + ("confirmWrite" to true))
            assertEquals(200, held.status, "$engine: ${held.text}")
            // The confirmed update reports three rows changed and stays pending until commit or
            // rollback.
            assertEquals(Triple("write", true, 3L), Triple(held.json["kind"].asText(), held.json["pending"].asBoolean(), held.json["updated"].asLong()))
            // While one write is pending on the connection, a second confirmed write is refused.
            assertRefused(409, "DATABASE_WRITE_PENDING", query(update + ("confirmWrite" to true)))
            val committed = app.call("POST", "/queries/${held.json["id"].asText()}/commit")
            assertEquals(true, committed.json["committed"]?.asBoolean(), "$engine: ${committed.text}")
            // Deletes ids 2 and 3, with 1 bound as a string parameter; the rollback undoes it.
            val undone = query(mapOf("connection" to id, "sql" to "DELETE FROM t5_items WHERE id > ?", "params" to listOf("1"), "confirmWrite" to true))
            assertEquals(2L, undone.json["updated"]?.asLong(), "$engine: ${undone.text}")
            val rolledBack = app.call("POST", "/queries/${undone.json["id"].asText()}/rollback")
            assertEquals(false, rolledBack.json["committed"]?.asBoolean(), "$engine: ${rolledBack.text}")
            val after = query(mapOf("connection" to id, "sql" to "SELECT qty FROM t5_items ORDER BY id"))
            // The committed +1 persists (10, 20, 30 become 11, 21, 31), and the rolled-back delete
            // leaves all three rows.
            assertEquals(listOf("11", "21", "31"), rows(after).map { it[0] }, engine)
        }
        val readOnly = save("postgresql", writes = false)
        assertRefused(403, "DATABASE_READ_ONLY", query(mapOf("connection" to readOnly, "sql" to "DROP TABLE t5_items", "confirmWrite" to true)))
        // Several statements in one request are refused with 422, on this read-only connection as
        // elsewhere.
        assertRefused(422, "DATABASE_REFUSED", query(mapOf("connection" to readOnly, "sql" to "SELECT 1; SELECT 2")))
    }
    private fun kind(sql: String) = SqlStatementGuard.checkSql(sql).kind

    private fun refused(sql: String, escapes: Boolean = false): EngineException =
        assertFailsWith<EngineException> { SqlStatementGuard.checkSql(sql, escapes) }

    @Test
    fun `the guard sorts reads, writes and schema changes`() {
        // CTEs, EXPLAIN, SHOW and VALUES all count as reads.
        for (sql in listOf("SELECT 1", "WITH a AS (SELECT 1) SELECT * FROM a", "EXPLAIN SELECT 1", "SHOW TABLES", "VALUES (1)")) {
            assertEquals(StatementKind.READ, kind(sql), sql)
        }
        // Row locks, EXPLAIN ANALYZE of a write, a data-modifying CTE and SELECT INTO all count as
        // writes.
        for (sql in listOf(
            "INSERT INTO t VALUES (1)", "SELECT * FROM t FOR UPDATE", "EXPLAIN ANALYZE DELETE FROM t",
            "WITH d AS (DELETE FROM t RETURNING *) SELECT * FROM d", "SELECT a INTO t2 FROM t",
        )) {
            assertEquals(StatementKind.WRITE, kind(sql), sql)
        }
        for (sql in listOf("CREATE TABLE t (a int)", "ALTER TABLE t ADD b int", "DROP TABLE t", "TRUNCATE TABLE t")) {
            val check = SqlStatementGuard.checkSql(sql)
            assertEquals(StatementKind.SCHEMA, check.kind, sql)
            assertNotNull(check.warning)
        }
        // The verb comes back uppercased, and an UPDATE without WHERE carries a warning; adding
        // WHERE clears it, while DELETE without WHERE warns too.
        val update = SqlStatementGuard.checkSql("update t set a = 1")
        assertEquals("UPDATE", update.verb)
        assertTrue(update.parsed)
        assertNotNull(update.warning)
        assertNull(SqlStatementGuard.checkSql("UPDATE t SET a = 1 WHERE id = 2").warning)
        assertNotNull(SqlStatementGuard.checkSql("DELETE FROM t").warning)
        // What the parser cannot read is decided by its first word.
        val unparsed = SqlStatementGuard.checkSql("SELECT 1 ::: 2")
        assertEquals(StatementKind.READ to false, unparsed.kind to unparsed.parsed)
    }

    @Test
    fun `the guard refuses other statements, several at once, and none`() {
        for (sql in listOf("SET search_path = x", "GRANT SELECT ON t TO u", "BEGIN", "COMMIT", "PRAGMA foo",
            "ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY'", "ALTER SYSTEM KILL SESSION '1,2'")) {
            assertEquals("DATABASE_REFUSED", refused(sql).code, sql)
        }
        val several = refused("SELECT 1; DELETE FROM t")
        assertEquals(422 to "DATABASE_REFUSED", several.status to several.code)
        // A comment and a lone semicolon hold no statement, which is refused as a bad request
        // (400), whereas one trailing semicolon after a statement is accepted.
        val none = refused(" -- nothing\n;")
        assertEquals(400 to "DATABASE_REQUEST", none.status to none.code)
        assertEquals(StatementKind.READ, kind("SELECT 1;"))
    }

    @Test
    fun `the parser splits only at semicolons in code`() {
        // The second argument lets a backslash escape a quote inside string literals.
        val split = { sql: String, escapes: Boolean -> SqlStatementParser(sql, escapes).splitStatements() }
        // Empty statements and a trailing comment are dropped.
        assertEquals(listOf("SELECT 1"), split("SELECT 1;; -- end", false))
        // Semicolons inside single, double and backtick quotes and inside line comments never
        // split.
        assertEquals(1, split("SELECT ';' AS \"a;b\", `c;d` -- ; DROP TABLE t\n", false).size)
        assertEquals(1, split("/* a; /* nested; */ still; */ SELECT 1", false).size)
        // Dollar-quoted strings, bare or tagged, hide their semicolons.
        assertEquals(1, split("SELECT \$\$;\$\$, \$tag\$ ; \$tag\$", false).size)
        assertEquals(1, split("SELECT 'it''s; fine'", false).size)
        // A backslash escapes a quote only where the dialect says so, or after E.
        assertEquals(2, split("SELECT 'a\\'; SELECT 'b'", false).size)
        assertEquals(1, split("SELECT 'a\\'; SELECT 'b'", true).size)
        assertEquals(1, split("SELECT E'a\\'; SELECT 'b'", false).size)
        assertEquals(2, split("SELECT tE'a\\'; SELECT 'b'", false).size)
        // Words are uppercased, while the string literal, the comment, the number and the $1
        // placeholder are skipped.
        assertEquals(
            listOf("SELECT", "A1", "FROM", "T_2", "WHERE"),
            SqlStatementParser("select a1, 'x' from t_2 /* c */ where 3 = \$1").extractIdentifiers(),
        )
        // A write keyword inside a string literal does not make the statement a write.
        assertFalse(kind("SELECT 'DELETE'; ") == StatementKind.WRITE)
    }

    @Test
    fun `pages end at the size budget and cells show their kind and a capped text`() {
        val id = save("postgresql")
        // Forty 150,000-character rows exceed the byte budget, so the page stops at 27 rows with
        // limit "bytes" well before pageSize 100; the next page holds the remaining 13.
        val big = query(mapOf("connection" to id, "sql" to "SELECT repeat('x', 150000) FROM generate_series(1, 40)", "pageSize" to 100))
        assertEquals(Triple(27, true, "bytes"), Triple(big.json["rows"].size(), big.json["more"].asBoolean(), big.json["limit"].asText()))
        val rest = app.call("POST", "/queries/${big.json["id"].asText()}/next")
        assertEquals(13 to false, rest.json["rows"].size() to rest.json["more"].asBoolean())
        val cells = query(mapOf("connection" to id, "sql" to
            "SELECT '\\x01ff'::bytea AS b, true AS t, 1.50 AS n, NULL::text AS z, '{\"a\":1}'::jsonb AS j, " +
                "now() AS d, decode(repeat('ab', 150000), 'hex') AS long, repeat('y', 200001) AS big"))
        // Each column reports its kind; the long bytea is binary and the long repeat is text.
        assertEquals(listOf("binary", "boolean", "number", "text", "json", "time", "binary", "text"), cells.json["columns"].values().map { it["kind"].asText() })
        val row = rows(cells)[0]
        // bytea shows as 0x-prefixed hex, numeric keeps its scale as 1.50, and jsonb comes back in
        // its normalised text form.
        assertEquals(listOf("0x01ff", "true", "1.50", null, "{\"a\": 1}"), row.take(5))
        // Cell text is capped at 200,000 characters. 150,000 bytes would be 300,000 hex digits,
        // shown as "0x" plus 200,000; the 200,001-character text is cut to 200,000.
        assertEquals(2 + 200_000 to 200_000, row[6]!!.length to row[7]!!.length)
        // large lists each capped cell by zero-based row and column with its full length: 150,000
        // bytes and 200,001 characters.
        assertEquals(listOf(listOf(0, 6, 150_000), listOf(0, 7, 200_001)), cells.json["large"].values().map { listOf(it["row"].asInt(), it["column"].asInt(), it["length"].asInt()) })
        // The type name JSON wins over VARCHAR, BIT maps to boolean even when named tinyint, and
        // an array type falls back to OTHER.
        assertEquals(ValueKind.JSON, ValueKind.fromJdbcType(Types.VARCHAR, "JSON"))
        assertEquals(ValueKind.BOOLEAN, ValueKind.fromJdbcType(Types.BIT, "tinyint"))
        assertEquals(ValueKind.OTHER, ValueKind.fromJdbcType(Types.ARRAY, "_int4"))
    }

    @Test
    fun `params bind in order, and a count that does not match is refused`() {
        val id = save("postgresql")
        // The two placeholders bind in order: id = 2 OR qty = 30 matches rows 2 and 3.
        val read = { params: List<String> -> query(mapOf("connection" to id, "sql" to "SELECT qty FROM t5_items WHERE id = ? OR qty = ? ORDER BY id", "params" to params)) }
        assertEquals(listOf("20", "30"), rows(read(listOf("2", "30"))).map { it[0] })
        // One value for two placeholders is refused with 400, and the message names the expected
        // count.
        val wrong = read(listOf("2"))
        assertRefused(400, "DATABASE_REQUEST", wrong)
        assertTrue("takes 2 values" in wrong.json["message"].asText())
    }

    @Test
    fun `a run stops at its timeout or when cancelled, and idle results close`() {
        val id = save("postgresql")
        // timeoutSeconds 1 stops pg_sleep(5), giving 422 DATABASE_LIMIT.
        assertRefused(422, "DATABASE_LIMIT", query(mapOf("connection" to id, "sql" to "SELECT pg_sleep(5)", "timeoutSeconds" to 1)))
        // The caller-chosen id t5-cancelled lets the DELETE find the run while it sleeps.
        val running = CompletableFuture.supplyAsync { query(mapOf("connection" to id, "sql" to "SELECT pg_sleep(20)", "id" to "t5-cancelled")) }
        Thread.sleep(1500)
        assertEquals(204, app.call("DELETE", "/queries/t5-cancelled").status)
        assertRefused(409, "DATABASE_CANCELLED", running.get())
        // A separate QueryManager with a 300 ms idle timeout: after 1.5 s untouched, both the open
        // read and the pending write are closed.
        QueryManager(app.backend.connections, idleTimeout = 300.milliseconds).use { manager -> runBlocking {
            val read = manager.runQuery(QueryRequest(id, "SELECT generate_series(1, 5)", pageSize = 2))
            val write = manager.runQuery(QueryRequest(id, "UPDATE t5_items SET qty = 0", confirmWrite = true))
            Thread.sleep(1500)
            assertEquals("DATABASE_NOT_FOUND", assertFailsWith<EngineException> { manager.fetchNext(read.id) }.code)
            assertEquals("DATABASE_NOT_FOUND", assertFailsWith<EngineException> { manager.commitWrite(write.id) }.code)
        } }
        val after = query(mapOf("connection" to id, "sql" to "SELECT qty FROM t5_items ORDER BY id"))
        // The pending UPDATE to 0 was never committed, so the quantities stay 10, 20 and 30.
        assertEquals(listOf("10", "20", "30"), rows(after).map { it[0] })
        // A run cancelled while its connection opens closes that connection.
        val other = app.call("POST", "/connections", ConnectionRequest(name = "t5 root", engine = "postgresql", host = "127.0.0.1", database = "root", user = "postgres"))
        runBlocking {
            val source = ResolvedConnectionSource(app.backend.connections.resolveConnection(other.json["id"].asText()), app.backend.connections)
            // UNDISPATCHED runs openConnection at once up to its first suspension, and
            // cancelAndJoin then cancels it while the connection is opening.
            launch(start = CoroutineStart.UNDISPATCHED) { source.openConnection(false, CancellableStatement("t5")) }.cancelAndJoin()
        }
        val open = "SELECT count(*) FROM pg_stat_activity WHERE datname = 'root'"
        var left: String? = null
        // Polls up to 30 times, 100 ms apart, until no session on root is left, since the close
        // may land after the cancel returns.
        repeat(30) { if (left != "0") left = rows(query(mapOf("connection" to id, "sql" to open)))[0][0].also { Thread.sleep(100) } }
        assertEquals("0", left)
    }
}

/*
 * Drives the app's Redis endpoints end to end against a local Redis server on database 7. Each
 * test seeds keys directly with Jedis, saves a connection profile through save, then lists keys,
 * opens them a page at a time, or posts command lines, and checks the JSON that comes back. The
 * last two tests call CommandParser directly to check how lines are tokenized and classified. The
 * Jedis client and the app are fields built per test instance, so cleanUp must clear database 7,
 * drop the ACL user and close both after every test.
 */
package app

import app.datasource.CommandParser
import app.datasource.EngineException
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.redis.RedisCommandKind
import com.altatix.datasource.redis.RedisRequest
import java.net.URLEncoder
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import redis.clients.jedis.Jedis
import redis.clients.jedis.StreamEntryID
import tools.jackson.databind.JsonNode

/** Job 11 on this machine's Redis, database 7, written as redis-cli would. */
class RedisTest {
    private val app = TestApp(mysql = false)
    /**
     * select(7) makes every seeding write and every direct read land in database 7, the same
     * database the saved profiles name, so flushDB in cleanUp clears only that one.
     */
    private val redis = Jedis("127.0.0.1", 6379).apply { select(7) }

    @AfterTest
    fun cleanUp() {
        // The cleanup calls need the client still open, so they run before close; aclDelUser runs
        // after every test, including those that never created the user.
        redis.flushDB()
        redis.aclDelUser("t7_user")
        redis.close()
        app.close()
    }

    /**
     * Saves a Redis profile over database 7 and returns its id. The defaults give a profile with
     * writes off and an empty user. A non-200 answer fails the test with the response body as its
     * message.
     */
    private fun save(writes: Boolean = false, user: String = "", password: String? = null): String {
        val request = ConnectionRequest(name = "T7 Redis", engine = "redis", host = "127.0.0.1", database = "7",
            user = user, password = password, writes = writes)
        val saved = app.call("POST", "/connections", request)
        assertEquals(200, saved.status, saved.text)
        return saved.json["id"].asText()
    }

    /**
     * Fails the test unless the GET answers 200, then returns the parsed body.
     */
    private fun get(path: String): JsonNode = app.call("GET", path).also { assertEquals(200, it.status, it.text) }.json

    /**
     * The key is URL-encoded so that characters such as ':' survive the path; arg is appended as
     * the page token taken from the previous page's next field.
     */
    private fun open(id: String, key: String, arg: String? = null): JsonNode =
        get("/connections/$id/keys/${URLEncoder.encode(key, Charsets.UTF_8)}" + (arg?.let { "?arg=$it" } ?: ""))

    /** Every entry of [key], following `next` from page to page. */
    private fun allEntries(id: String, key: String): List<JsonNode> {
        // The loop runs at least once: the first page is fetched with no arg, and it stops when
        // next is JSON null.
        val entries = mutableListOf<JsonNode>()
        var arg: String? = null
        do {
            val page = open(id, key, arg)
            entries += page["entries"].values()
            arg = page["next"].takeUnless { it.isNull }?.asText()
        } while (arg != null)
        return entries
    }

    private fun command(id: String, line: String, confirm: Boolean = false) =
        app.call("POST", "/connections/$id/commands", RedisRequest(line, confirm))

    @Test
    fun `keys of every type list with their type and TTL, a page at a time`() {
        redis.set("t7:string", "v")
        redis.expire("t7:string", 600)
        redis.hset("t7:hash", "f", "v")
        redis.rpush("t7:list", "a")
        redis.sadd("t7:set", "a")
        redis.zadd("t7:zset", 1.0, "a")
        redis.xadd("t7:stream", StreamEntryID.NEW_ENTRY, mapOf("f" to "v"))
        // Sends 300 more string keys in one pipeline, which pushes the listing past a single page;
        // the 6 typed keys plus these 300 give the 306 expected below.
        redis.pipelined().use { pipe -> (1..300).forEach { pipe.set("t7:n:$it", "$it") } }
        val id = save()

        val listed = mutableMapOf<String, JsonNode>()
        var cursor = "0"
        var pages = 0
        // Collects keys into a map by name, so a key returned on two pages counts once; the
        // returned cursor is followed until a page says done.
        do {
            val page = get("/connections/$id/keys?cursor=$cursor")
            page["keys"].values().forEach { listed[it["key"].asText()] = it }
            cursor = page["cursor"].asText()
            pages++
        } while (!page["done"].asBoolean())
        assertEquals(306, listed.size)
        assertTrue(pages > 1)
        val types = listOf("string", "hash", "list", "set", "zset", "stream")
        assertEquals(types, types.map { listed.getValue("t7:$it")["type"].asText() })
        // The 600-second expire comes back in milliseconds, so the TTL lies within 1..600000; a
        // key with no expiry reports -1.
        assertTrue(listed.getValue("t7:string")["ttlMillis"].asLong() in 1..600_000)
        assertEquals(-1, listed.getValue("t7:hash")["ttlMillis"].asLong())

        // %3F is an encoded '?', so the pattern is t7:??st: any two characters followed by st.
        // Among the seeded keys only t7:list matches, and this filtered listing finishes on its
        // first page.
        val matched = get("/connections/$id/keys?match=t7:%3F%3Fst")
        assertEquals(listOf("t7:list"), matched["keys"].values().map { it["key"].asText() })
        assertTrue(matched["done"].asBoolean())
    }

    @Test
    fun `a key opens a page at a time, and a missing key does not exist`() {
        // "héllo" has five characters, but é takes two bytes in UTF-8, so the size asserted below
        // is 6: size counts bytes.
        redis.set("t7:string", "héllo")
        // Each of the 300 rounds adds a hash field, a list item, a sorted set member with score
        // it/2, and a stream entry with the explicit id (it+1)-0. The extra member top, with an
        // infinite score, brings the sorted set to 301 members.
        redis.pipelined().use { pipe ->
            (0 until 300).forEach {
                pipe.hset("t7:hash", "f$it", "$it")
                pipe.rpush("t7:list", "$it")
                pipe.zadd("t7:zset", it / 2.0, "m$it")
                pipe.xadd("t7:stream", StreamEntryID("${it + 1}-0"), mapOf("n" to "$it"))
            }
            pipe.sadd("t7:set", "a", "b")
            pipe.zadd("t7:zset", Double.POSITIVE_INFINITY, "top")
        }
        val id = save()

        val string = open(id, "t7:string")
        assertEquals("héllo" to 6L, string["value"]["text"].asText() to string["size"].asLong())
        assertTrue(string["exists"].asBoolean())
        assertEquals((0 until 300).map { "f$it" to "$it" }.toSet(),
            allEntries(id, "t7:hash").map { it["field"].asText() to it["value"]["text"].asText() }.toSet())
        val list = open(id, "t7:list")
        // The first list page holds 200 items and its next token is "200", the index where the
        // second page starts.
        assertEquals(200 to "200", list["entries"].size() to list["next"].asText())
        assertEquals((0 until 300).map { "$it" }, allEntries(id, "t7:list").map { it["value"]["text"].asText() })
        val zset = allEntries(id, "t7:zset")
        // Members come back in score order, so the infinite score is last and is shown as inf;
        // member m3 has score 3/2 = 1.5.
        assertEquals(301 to "inf", zset.size to zset.last()["score"].asText())
        assertEquals("m3" to "1.5", zset[3]["value"]["text"].asText() to zset[3]["score"].asText())
        // Streams read newest first.
        val stream = allEntries(id, "t7:stream")
        // Ids 1-0..300-0 come back from 300-0 down. Each entry's field is its id, and its items
        // alternate field names and values, so entry 300-0 holds n and 299.
        assertEquals((300 downTo 1).map { "$it-0" }, stream.map { it["field"].asText() })
        assertEquals(listOf("n", "299"), stream[0]["value"]["items"].values().map { it["text"].asText() })
        assertEquals(setOf("a", "b"), open(id, "t7:set")["entries"].values().map { it["value"]["text"].asText() }.toSet())

        val missing = open(id, "t7:none")
        assertFalse(missing["exists"].asBoolean())
        assertEquals("none", missing["type"].asText())
    }

    @Test
    fun `strings that are not text show as hex, and large ones their first million bytes`() {
        // These three bytes are not valid text, so they come back as the hex string 0xff0041 with
        // binary set.
        redis.set("t7:bin".toByteArray(), byteArrayOf(-1, 0, 65))
        // 1000005 bytes is 5 over the million-byte cut, so text stops at 1000000 characters while
        // length and size report the full 1000005.
        redis.set("t7:big", "x".repeat(1_000_005))
        val id = save()
        val binary = open(id, "t7:bin")["value"]
        assertEquals("0xff0041", binary["text"].asText())
        assertTrue(binary["binary"].asBoolean())
        val big = open(id, "t7:big")
        assertEquals(1_000_005, big["value"]["length"].asLong())
        assertEquals(1_000_000, big["value"]["text"].asText().length)
        assertEquals(1_000_005, big["size"].asLong())
    }

    @Test
    fun `reads run at once, writes need a writable profile and a confirmation`() {
        redis.set("t7:k", "old")
        // This profile keeps writes off, so a write on it is refused with 403 even when it is
        // confirmed.
        val readOnly = save()
        val read = command(readOnly, "GET t7:k")
        assertEquals(200, read.status, read.text)
        assertEquals("old" to "read", read.json["reply"]["text"].asText() to read.json["kind"].asText())
        val refused = command(readOnly, "SET t7:k new", confirm = true)
        assertEquals(403 to "DATABASE_READ_ONLY", refused.status to refused.json["code"].asText())

        val writable = save(writes = true)
        // A writable profile still answers 409 when confirm is missing; reading the key right
        // after proves nothing ran.
        val unconfirmed = command(writable, "SET t7:k new")
        assertEquals(409 to "DATABASE_WRITE_UNCONFIRMED", unconfirmed.status to unconfirmed.json["code"].asText())
        assertEquals("old", redis.get("t7:k"))
        // Lower-case set works because the name is upper-cased, and the double quotes keep "new
        // value" as one argument.
        val written = command(writable, "set t7:k \"new value\"", confirm = true)
        assertEquals(200, written.status, written.text)
        assertEquals("write", written.json["kind"].asText())
        assertEquals("new value", redis.get("t7:k"))

        // KEYS is refused with 422 and an unclosed quote fails parsing with 400. HGET on a string
        // key is passed through, and the server's error comes back as 422 DATABASE_QUERY.
        assertEquals(422, command(readOnly, "KEYS *").status)
        assertEquals(400, command(readOnly, "GET \"t7:k").status)
        val wrongType = command(readOnly, "HGET t7:k f")
        assertEquals(422 to "DATABASE_QUERY", wrongType.status to wrongType.json["code"].asText())
    }

    @Test
    fun `a saved connection checks and uses its user, password and database`() {
        // The ACL user is switched on, given a password, limited to keys matching t7:*, and
        // allowed all channels and all commands, so reading any other key fails with NOPERM.
        redis.aclSetUser("t7_user", "on", ">t7-secret", "~t7:*", "&*", "+@all")
        redis.set("t7:k", "seven")
        val request = ConnectionRequest(engine = "redis", host = "127.0.0.1", database = "7", user = "t7_user", password = "t7-secret")
        // The check endpoint tests a request that is not saved and reports the stage that failed;
        // a wrong password fails at login.
        val check = app.call("POST", "/connections/check", ConnectionCheckRequest(request))
        assertTrue(check.json["ok"].asBoolean(), check.text)
        assertEquals("t7_user", check.json["user"].asText())
        val wrong = app.call("POST", "/connections/check", ConnectionCheckRequest(request.copy(password = "nope"))).json
        assertEquals(false to "login", wrong["ok"].asBoolean() to wrong["stage"].asText())

        val id = save(user = "t7_user", password = "t7-secret")
        assertEquals("seven", open(id, "t7:k")["value"]["text"].asText())
        // The user may read only t7: keys.
        val denied = command(id, "GET other")
        assertTrue(denied.status == 422 && "NOPERM" in denied.json["message"].asText(), denied.text)
        // A profile with a wrong password still saves, but using it answers 401.
        val refused = app.call("GET", "/connections/${save(user = "t7_user", password = "nope")}/keys")
        assertEquals(401, refused.status, refused.text)
    }

    /**
     * Asserts that parse throws an EngineException and returns it, so its status, code and message
     * can be checked.
     */
    private fun refused(line: String): EngineException = assertFailsWith<EngineException> { CommandParser.parse(line) }

    @Test
    fun `the command line splits on spaces and keeps quotes and escapes`() {
        // Runs of spaces collapse, double quotes group words, a single quote inside double quotes
        // is literal, and an empty single-quoted pair yields an empty argument.
        assertEquals(listOf("SET", "k", "a b", "it's", ""), CommandParser.tokenize("SET  k \"a b\" \"it's\" ''"))
        // Inside double quotes, escapes are read, so \x41 becomes A and \\ becomes one backslash;
        // inside single quotes, backslashes stay literal, so x\n keeps both characters.
        assertEquals(listOf("a\"b\n\tA\\", "x\\n"), CommandParser.tokenize("\"a\\\"b\\n\\t\\x41\\\\\" 'x\\n'"))
        // A quoted part glued to bare text joins the same token, giving the single argument abc d.
        assertEquals(listOf("abc d"), CommandParser.tokenize("ab\"c d\""))
        val unclosed = refused("GET \"k")
        assertEquals(400 to "DATABASE_REQUEST", unclosed.status to unclosed.code)
        // A \x escape with non-hex characters is a 400 parse error, as is a line holding only
        // spaces.
        assertEquals(400, refused("GET \"\\xZZ\"").status)
        assertEquals(400, refused("   ").status)
    }

    @Test
    fun `commands are read, write, subcommands or refused`() {
        // Names are upper-cased while arguments keep their case.
        val get = CommandParser.parse("get MyKey")
        assertEquals(Triple("GET", listOf("MyKey"), RedisCommandKind.READ), Triple(get.name, get.args, get.kind))
        assertEquals(RedisCommandKind.WRITE, CommandParser.parse("hset h f v").kind)
        // Two-word commands such as MEMORY USAGE join into one name, and a bare MEMORY with no
        // subcommand is refused.
        val memory = CommandParser.parse("memory usage k")
        assertEquals("MEMORY USAGE" to listOf("k"), memory.name to memory.args)
        assertEquals(RedisCommandKind.READ, CommandParser.parse("XINFO stream s").kind)
        assertEquals(422, refused("MEMORY").status)
        // KEYS is refused with a message that points to SCAN 0 MATCH with the same pattern.
        val keys = refused("keys user:*")
        assertEquals(422 to "DATABASE_REFUSED", keys.status to keys.code)
        assertTrue("SCAN 0 MATCH user:*" in keys.message)
        // Each of these lines is refused with 422, including a command name given as an empty
        // quoted string.
        for (line in listOf("FLUSHALL", "CONFIG SET x y", "EVAL x 0", "\"\"")) assertEquals(422, refused(line).status, line)
    }
}

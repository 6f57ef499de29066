/*
 * Serves a Redis browser and console: a page of keys with their types and TTLs, a typed view of
 * one key, and raw commands run one at a time. Every public call resolves a connection id, checks
 * that it is a Redis profile, and runs its work on the IO dispatcher through a fresh Jedis
 * connection that is closed when the work ends. Key pages and collection views return a cursor
 * string that the caller passes back to get the next page. Replies, whether from commands or from
 * JSON and stream reads, are turned into RedisValue trees, with bytes that are not valid UTF-8
 * shown as hex.
 */
package app.datasource

import com.altatix.datasource.connection.Resolved
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.redis.RedisCommand
import com.altatix.datasource.redis.RedisCommandKind
import com.altatix.datasource.redis.RedisEntry
import com.altatix.datasource.redis.RedisKey
import com.altatix.datasource.redis.RedisKeyDetail
import com.altatix.datasource.redis.RedisKeyPage
import com.altatix.datasource.redis.RedisRequest
import com.altatix.datasource.redis.RedisResult
import com.altatix.datasource.redis.RedisValue
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import redis.clients.jedis.Jedis
import redis.clients.jedis.commands.ProtocolCommand
import redis.clients.jedis.exceptions.JedisDataException
import redis.clients.jedis.params.ScanParams

/** Browses Redis keys and runs console commands through Jedis. Reads always run; writes need the profile's opt-in plus an explicit confirm. The console sends a raw line of words. */
class RedisService(private val resolver: ConnectionManager) {

    /**
     * The cursor is opaque to callers: pass back the page's returned cursor, or a blank string to
     * start from the beginning.
     */
    suspend fun scanKeys(connectionId: String, match: String, cursor: String, count: Int = 200): RedisKeyPage =
        withJedis(connectionId) { scanPage(match, count, cursor, it) }

    /**
     * The meaning of arg depends on the key's type: a SCAN cursor for hashes and sets, a numeric
     * offset for lists and sorted sets, and an entry id for streams.
     */
    suspend fun inspectKey(connectionId: String, key: String, arg: String?): RedisKeyDetail =
        withJedis(connectionId) { keyDetail(key, arg, it) }

    suspend fun execute(connectionId: String, request: RedisRequest): RedisResult {
        val resolved = resolveRedisConnection(connectionId)
        val parsed = CommandParser.parse(request.line)
        // Reads skip both checks. For writes, the read-only profile check (403) comes before the
        // missing confirmation check (409), so a confirmed write still fails on a read-only
        // profile.
        if (parsed.kind == RedisCommandKind.WRITE) {
            if (!resolved.profile.writes) {
                throw EngineException(
                    status = 403, code = "DATABASE_READ_ONLY",
                    message = "${resolved.profile.name} is read-only, and ${parsed.name} changes keys. Turn on \"Allow writes\" in its settings to run it.")
            }
            if (!request.confirmWrite) {
                throw EngineException(
                    status = 409, code = "DATABASE_WRITE_UNCONFIRMED",
                    message = "${parsed.name} changes keys in ${resolved.profile.name}, at once: Redis has no transaction to roll back.")
            }
        }
        return runInterruptibly(resolved) { runCommand(parsed, it) }
    }

    private suspend fun <T> withJedis(connectionId: String, block: (Jedis) -> T): T =
        runInterruptibly(resolveRedisConnection(connectionId), block)

    /**
     * runInterruptible lets a cancelled coroutine interrupt the blocking Jedis call instead of
     * waiting for it to finish.
     */
    private suspend fun <T> runInterruptibly(resolved: Resolved, block: (Jedis) -> T): T =
        runInterruptible(Dispatchers.IO) { withConnection(resolved, block) }

    private suspend fun resolveRedisConnection(connectionId: String): Resolved {
        val resolved = resolver.resolveConnection(connectionId)
        // Checked before any connection opens, so a non-Redis profile never gets connected.
        if (resolved.profile.engine != DatabaseEngine.REDIS) {
            throw EngineException(400, "DATABASE_REQUEST", "${resolved.profile.name} is not a Redis connection.")
        }
        return resolved
    }

    /** One SCAN page, then TYPE and PTTL for each key. */
    private fun scanPage(match: String, count: Int, cursor: String, jedis: Jedis): RedisKeyPage {
        // SCAN's COUNT is only a hint, capped at 500 per round however large the requested page
        // is. The match pattern defaults to every key.
        val params = ScanParams().match(match.ifBlank { "*" }).count(minOf(500, count))
        // SCAN may return the same key more than once, so the set removes duplicates and keeps the
        // order the keys arrived in.
        val keys = LinkedHashSet<String>()
        var cur = if (cursor.isBlank()) "0" else cursor
        var rounds = 0 // Cap the SCAN rounds; the cursor carries on from wherever it stopped.
        do {
            val page = jedis.scan(cur, params)
            keys += page.result
            cur = page.cursor
            // The loop stops when the cursor wraps to "0", the page is full, or 20 rounds have
            // run. Whole rounds are added at once, so the page can hold more than count keys.
            rounds += 1
        } while (cur != "0" && keys.size < count && rounds < 20)

        // Type and ttl in one round trip, not two commands per key.
        val pipe = jedis.pipelined()
        val replies = keys.toList().map { pipe.type(it) to pipe.pttl(it) }
        // Each reply's get() only works after sync has flushed the pipeline and read all replies.
        pipe.sync()
        val listed = keys.toList().zip(replies).map { (key, reply) ->
            RedisKey(key, reply.first.get(), reply.second.get())
        }
        // A key deleted between SCAN and TYPE reports "none" and is dropped. Keys are sorted only
        // within this page, and the page is done once the cursor is back at "0".
        return RedisKeyPage(listed.filter { it.type != "none" }.sortedBy { it.key }, cur, cur == "0")
    }

    /** The typed peek behind a key. Each type gets the reader that fits how it grows: small ones whole, the rest one page at a time. */
    private fun keyDetail(key: String, arg: String?, jedis: Jedis): RedisKeyDetail {
        val type = jedis.type(key)
        // A missing key reports TTL -2, matching what PTTL returns for a key that does not exist.
        if (type == "none") return RedisKeyDetail(key, "none", -2, null, null, null, null, null, exists = false)
        val ttl = jedis.pttl(key)
        val memory = runCatching { jedis.memoryUsage(key) }.getOrNull() // Servers that refuse MEMORY USAGE get null, not an error.
        // Only lists and sorted sets use this offset; text that is not a number falls back to 0.
        val cursor = arg?.toLongOrNull() ?: 0L
        return when (type) {
            "string" -> {
                val size = jedis.strlen(key)
                // Strings over a million bytes show only their first million.
                val shown = if (size > 1_000_000) jedis.getrange(key.toByteArray(), 0, 999_999) else jedis.get(key.toByteArray())
                // length is set only when the value was cut short: for a 1,500,000-byte string,
                // the first 1,000,000 bytes are shown with length 1500000.
                RedisKeyDetail(key, type, ttl, size, memory, bytesToValue(shown).copy(
                    length = if (size > 1_000_000) size else null), null, null)
            }
            "hash" -> {
                val page = jedis.hscan(key.toByteArray(), (arg ?: "0").toByteArray(), ScanParams().count(200))
                val size = jedis.hlen(key)
                val rows = page.result.map { RedisEntry(bytesToValue(it.value), decodeText(it.key)) }
                // A cursor of "0" means HSCAN has gone all the way round, so there is no next
                // page.
                val next = String(page.cursorAsBytes).let { if (it == "0") null else it }
                RedisKeyDetail(key, type, ttl, size, memory, null, rows, next)
            }
            "list" -> {
                val size = jedis.llen(key)
                val page = jedis.lrange(key.toByteArray(), cursor, cursor + 199)
                val rows = page.mapIndexed { i, v -> RedisEntry(bytesToValue(v), index = cursor + i) }
                // Example: with 450 items and cursor 200, the next page starts at "400". From
                // cursor 400, the next value would be 600, which is not below 450, so next is
                // null.
                val next = (cursor + 200).takeIf { it < size }
                RedisKeyDetail(key, type, ttl, size, memory, null, rows, next?.toString())
            }
            "set" -> {
                val page = jedis.sscan(key.toByteArray(), (arg ?: "0").toByteArray(), ScanParams().count(200))
                val size = jedis.scard(key)
                val rows = page.result.map { RedisEntry(bytesToValue(it)) }
                val next = String(page.cursorAsBytes).let { if (it == "0") null else it }
                RedisKeyDetail(key, type, ttl, size, memory, null, rows, next)
            }
            "zset" -> {
                val size = jedis.zcard(key)
                val page = jedis.zrangeWithScores(key.toByteArray(), cursor, cursor + 199)
                val rows = page.mapIndexed { i, tuple ->
                    RedisEntry(bytesToValue(tuple.binaryElement), index = cursor + i,
                        score = tuple.score.let { if (it.isInfinite()) (if (it > 0) "inf" else "-inf") else BigDecimal(it.toString()).stripTrailingZeros().toPlainString() })
                }
                val next = (cursor + 200).takeIf { it < size }
                RedisKeyDetail(key, type, ttl, size, memory, null, rows, next?.toString())
            }
            "stream" -> {
                // Streams read newest first: XREVRANGE walks back from the given id, and the 201st entry's id is where the next page starts.
                val size = jedis.xlen(key)
                // The start id is inclusive, so the 201st id from this page becomes the first
                // entry of the next page without repeating any entry.
                val page = jedis.sendCommand(protocolCommand("XREVRANGE"), key, arg ?: "+", "-", "COUNT", "201") as List<*>
                val rows = page.take(200).map { entry ->
                    val fields = (entry as List<*>)[1]
                    RedisEntry(toRedisValue(fields), decodeText(entry[0] as ByteArray))
                }
                val next = (page.getOrNull(200) as? List<*>)?.let { decodeText(it[0] as ByteArray) }
                RedisKeyDetail(key, type, ttl, size, memory, null, rows, next)
            }
            "ReJSON-RL" -> {
                // JSON.GET comes from the RedisJSON module, which owns this type.
                val value = jedis.sendCommand(protocolCommand("JSON.GET"), key, "$")
                // The reply is kept as it arrives, so it can be nil, bulk text or an array,
                // depending on the server.
                RedisKeyDetail(key, type, ttl, null, memory, toRedisValue(value), null, null)
            }
            else -> RedisKeyDetail(key, type, ttl, null, memory, RedisValue(kind = "status", text =
                "A $type: open it with its own commands in the console."), null, null)
        }
    }

    private fun runCommand(parsed: RedisCommand, jedis: Jedis): RedisResult {
        val started = System.nanoTime()
        // A two-word command name sends its first word as the command and the rest as leading arguments.
        val head = parsed.name.split(' ')
        // Only the server's refusals become 422s. Connection and other errors pass through
        // unchanged.
        val value = try {
            // Example: "CLIENT LIST" with no args sends the command CLIENT with the single
            // argument LIST.
            toRedisValue(jedis.sendCommand(protocolCommand(head[0]),
                *(head.drop(1) + parsed.args).toTypedArray()))
        } catch (e: JedisDataException) {
            throw EngineException(422, "DATABASE_QUERY", e.message ?: "Redis refused it.")
        }
        return RedisResult(
            command = (listOf(parsed.name) + parsed.args).joinToString(" "),
            kind = parsed.kind,
            reply = value,
            millis = (System.nanoTime() - started) / 1_000_000)
    }

    private fun protocolCommand(name: String): ProtocolCommand = ProtocolCommand { name.toUtf8Bytes() }

    /** The protocol reply as data, in six kinds: nil, integer, double, status, string and array. */
    private fun toRedisValue(reply: Any?): RedisValue = when (reply) {
        null -> RedisValue("nil")
        is ByteArray -> bytesToValue(reply)
        is Long, is Int -> RedisValue("integer", text = reply.toString())
        is Double -> RedisValue("double", text = reply.toString())
        is String -> RedisValue("status", text = reply)
        is List<*> -> RedisValue("array", items = reply.map { toRedisValue(it) })
        is Map<*, *> -> RedisValue("array", items = reply.flatMap { (k, v) -> listOf(toRedisValue(k), toRedisValue(v)) })
        else -> RedisValue("status", text = reply.toString())
    }

    private fun bytesToValue(bytes: ByteArray?): RedisValue {
        if (bytes == null) return RedisValue("nil")
        return try {
            // This decoder reports bad input instead of replacing it, so bytes that are not valid
            // UTF-8 throw and fall through to the hex branch.
            val text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
            RedisValue("string", text = text)
        } catch (notText: CharacterCodingException) {
            // Example: the bytes 0xFF 0x01 become "0xff01" with binary set.
            RedisValue("string", text = "0x" + bytes.joinToString("") { "%02x".format(it) }, binary = true)
        }
    }

    /**
     * Binary keys and ids come back as their hex text, not as broken characters.
     */
    private fun decodeText(bytes: ByteArray): String = bytesToValue(bytes).text.orEmpty()
    private fun String.toUtf8Bytes(): ByteArray = toByteArray(StandardCharsets.UTF_8)

    private inline fun <T> withConnection(resolved: Resolved, crossinline block: (Jedis) -> T): T {
        val jedis = try {
            // Only connection failures are translated by the resolver. Errors thrown inside the
            // block propagate as they are.
            RedisConnector.connect(resolved.target, ConnectionManager.TIMEOUT_SECONDS)
        } catch (cause: Exception) {
            throw resolver.toFailure(resolved.profile, cause)
        }
        // The profile is marked connected only after the connection succeeds, even if the block
        // later fails.
        resolver.markConnected(resolved.profile.id)
        // use closes the connection even when the block throws.
        return jedis.use { block(it) }
    }
}

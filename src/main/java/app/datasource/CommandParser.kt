/*
 * Parses console input into a RedisCommand. tokenize splits the text into tokens, honouring quotes
 * and escapes. parse then uppercases the first token, joining it with the second when the first is
 * a subcommand root, and classifies the resulting name as READ or WRITE using two fixed
 * allow-lists. Names on neither list, and KEYS, are refused with a 422 EngineException. Empty
 * input, an unclosed quote or a bad \x escape raise a 400 instead.
 */
package app.datasource

import com.altatix.datasource.redis.RedisCommand
import com.altatix.datasource.redis.RedisCommandKind

/**
 * Turns what's in the command box into a command, or refuses.
 */
object CommandParser {

  /** Read commands. Anything not on this list or on [writeCommands] is declined. */
  private val readCommands = setOf(
    "GET", "MGET", "STRLEN", "GETRANGE", "EXISTS", "TYPE", "TTL", "PTTL", "EXPIRETIME",
    "SCAN", "DBSIZE", "PING", "INFO", "RANDOMKEY",
    "HGET", "HMGET", "HGETALL", "HKEYS", "HVALS", "HLEN", "HEXISTS", "HSCAN", "HSTRLEN",
    "HRANDFIELD",
    "LRANGE", "LLEN", "LINDEX", "LPOS",
    "SMEMBERS", "SISMEMBER", "SMISMEMBER", "SCARD", "SSCAN", "SRANDMEMBER", "SINTER", "SUNION", "SDIFF",
    "ZRANGE", "ZRANGEBYSCORE", "ZRANGEBYLEX", "ZREVRANGE", "ZREVRANGEBYSCORE",
    "ZSCORE", "ZMSCORE", "ZCARD", "ZRANK", "ZREVRANK", "ZSCAN", "ZCOUNT", "ZLEXCOUNT",
    "XRANGE", "XREVRANGE", "XLEN", "XINFO STREAM", "XINFO GROUPS", "XINFO CONSUMERS", "XPENDING",
    "BITCOUNT", "GETBIT", "BITPOS",
    "PFCOUNT",
    "GEOPOS", "GEODIST", "GEOSEARCH", "GEOHASH",
    "MEMORY USAGE", "OBJECT ENCODING", "OBJECT IDLETIME", "OBJECT FREQ",
    "JSON.GET", "JSON.TYPE", "JSON.OBJKEYS", "JSON.ARRLEN", "JSON.STRLEN",
  )

  /** Write commands. */
  private val writeCommands = setOf(
    "SET", "SETEX", "PSETEX", "SETNX", "GETSET", "GETDEL", "MSET", "APPEND", "INCR",
    "INCRBY", "INCRBYFLOAT", "DECR", "DECRBY", "SETRANGE",
    "DEL", "UNLINK", "EXPIRE", "PEXPIRE", "EXPIREAT", "PERSIST", "RENAME", "RENAMENX", "COPY",
    "HSET", "HSETNX", "HMSET", "HDEL", "HINCRBY", "HINCRBYFLOAT",
    "LPUSH", "RPUSH", "LPOP", "RPOP", "LSET", "LREM", "LTRIM", "LINSERT", "LMOVE",
    "SADD", "SREM", "SPOP", "SMOVE",
    "ZADD", "ZREM", "ZINCRBY", "ZPOPMIN", "ZPOPMAX", "ZREMRANGEBYSCORE", "ZREMRANGEBYRANK",
    "XADD", "XDEL", "XTRIM",
    "SETBIT", "PFADD", "GEOADD",
    "JSON.SET", "JSON.DEL", "JSON.ARRAPPEND", "JSON.NUMINCRBY",
  )

  /** Roots that are named together with their subcommand: `MEMORY USAGE`, `OBJECT ENCODING`. */
  private val subcommandRoots = setOf("MEMORY", "OBJECT", "XINFO", "JSON.DEBUG")

  /**
   * For example, "object encoding user:1" gives the name "OBJECT ENCODING", the arguments [user:1]
   * and READ. Only the name is uppercased; arguments keep their case.
   */
  fun parse(input: String): RedisCommand {
    val tokens = tokenize(input)
    if (tokens.isEmpty()) {
      throw EngineException(400, "DATABASE_REQUEST", "There is no command to run.")
    }

    val root = tokens[0].uppercase()
    val name: String
    val arguments: List<String>
    // A root typed alone, such as "MEMORY", takes the else branch and is looked up as "MEMORY" by
    // itself, which neither list holds.
    if (tokens.size > 1 && root in subcommandRoots) {
      name = "$root ${tokens[1].uppercase()}"
      arguments = tokens.drop(2)
    } else {
      name = root
      arguments = tokens.drop(1)
    }

    val kind = when {
      name in readCommands -> RedisCommandKind.READ
      name in writeCommands -> RedisCommandKind.WRITE
      // The suggestion reuses the first argument as the pattern, so "KEYS user:*" suggests "SCAN 0
      // MATCH user:*", and a bare KEYS suggests "*".
      name == "KEYS" -> refuse(
        "KEYS reads every key at once and stops the server while it does. " +
          "Browse with the key list, or SCAN 0 MATCH ${arguments.firstOrNull() ?: "*"}.",
      )
      else -> refuse(
        "$name is not run here: this console reads and changes keys. " +
          "Server, script, client and subscription commands stay in redis-cli.",
      )
    }

    return RedisCommand(name, arguments, kind)
  }

  /**
   * Splits on whitespace but leaves quoted strings as one token.
   *
   * Inside `"` it's handled C-style, `\"`, `\\`, `\n`, `\r`, `\t` and `\x41` are read as escapes.
   * Inside the single quote everything else is taken literally.
   */
  fun tokenize(input: String): List<String> {
    val tokens = mutableListOf<String>()
    val current = StringBuilder()
    var quote: Char? = null
    // Kept apart from current's length so that an empty quoted string "" still produces an empty
    // token.
    var started = false

    var i = 0
    while (i < input.length) {
      val ch = input[i]
      when {
        // After one whitespace character, started is false, so further whitespace adds no empty
        // tokens.
        quote == null && ch.isWhitespace() -> {
          if (started) {
            tokens.add(current.toString())
            current.setLength(0)
            started = false
          }
        }
        // The quote opens inside any token already begun, so a"b c" becomes the single token ab c.
        quote == null && (ch == '"' || ch == '\'') -> {
          quote = ch
          started = true
        }
        // Only the same quote character closes, so a ' inside "..." falls to else and is kept
        // literally.
        quote != null && ch == quote -> quote = null
        // Escapes apply only inside double quotes and only when a character follows; a trailing
        // backslash is appended as is.
        quote == '"' && ch == '\\' && i + 1 < input.length -> {
          i++
          when (val escaped = input[i]) {
            'n' -> current.append('\n')
            'r' -> current.append('\r')
            't' -> current.append('\t')
            'x' -> if (i + 2 < input.length) {
              // Exactly two hex digits are read. For example, `\x41` is 0x41 = 65, which appends
              // `A`. Anything else after `\x` can't be read.
              val hex = input.substring(i + 1, i + 3)
              if (!hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) {
                throw EngineException(400, "DATABASE_REQUEST", "\\x takes two hex digits, not \"$hex\".")
              }
              // Two hex digits give a char code from 0 to 255.
              current.append(hex.toInt(16).toChar())
              // This skips both digits, together with the loop's own i++ at the end.
              i += 2
            }
            else -> current.append(escaped)
          }
        }
        else -> {
          current.append(ch)
          started = true
        }
      }
      i++
    }

    if (quote != null) {
      throw EngineException(400, "DATABASE_REQUEST", "A quote is not closed.")
    }
    // The final token has no whitespace after it to close it, so it is added here.
    if (started) tokens.add(current.toString())
    return tokens
  }

  /**
   * The return type Nothing lets each refusal stand as a branch of the when that computes kind.
   */
  private fun refuse(message: String): Nothing =
    throw EngineException(422, "DATABASE_REFUSED", message)
}

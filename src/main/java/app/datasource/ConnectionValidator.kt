package app.datasource

import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.EngineField
import com.altatix.datasource.engine.Tls

/**
 * Turns a [ConnectionRequest] from the wire into the parts a connection is
 * built from, rejecting anything malformed or unsafe with a `400`.
 */
object ConnectionValidator {

  // Longest option value accepted.
  private const val MAX_OPTION_VALUE_LENGTH = 1024

  /** Rejects the request with `400`. */
  fun fail(message: String): Nothing =
    throw EngineException(400, "DATABASE_REQUEST", message)

  /** The requested TLS profile; an unknown one is rejected. */
  fun parseTls(request: ConnectionRequest): Tls {
    // Trimmed first, so a value padded with spaces still matches; an unknown id yields null and is
    // rejected.
    return Tls.fromId(request.tls.trim())
      ?: fail("TLS is one of ${Tls.entries.joinToString { it.id }}.")
  }

  /** The host the connection reaches: blank means the operator meant this machine. */
  fun resolveHost(request: ConnectionRequest): String =
    request.host.trim().ifEmpty { "localhost" }

  /** The port to dial, falling back to the engine default when none was given; rejected when neither yields one. */
  fun resolvePort(request: ConnectionRequest, fallbackPort: Int?): Int {
    // An explicit port always wins; the engine default is used only when the request gives none.
    val port = request.port ?: fallbackPort

    // Rejects 0 and anything above 65535. Because `fail` never returns, `port` is a non-null Int
    // below.
    if (port == null || port !in 1..65535) {
      fail("A port is a number from 1 to 65535.")
    }

    return port
  }

  /**
   * The supplied values of the option fields, keyed by field id. Blank values
   * are left out, unless the field is required.
   */
  fun resolveOptions(
    request: ConnectionRequest,
    fields: List<EngineField>,
  ): Map<String, String> = fields
    .filter(EngineField::option)
    .mapNotNull { field ->
      val value = request.options[field.id]?.trim().orEmpty()

      when {
        value.isEmpty() -> {
          if (field.required) {
            fail("Give the ${field.label.lowercase()}.")
          }

          // Returning null drops the field, so an optional blank option is absent from the map
          // rather than present as "".
          null
        }

        // A closed set of choices is enforced here, not left to the driver.
        field.choices.isNotEmpty() && value !in field.choices ->
          fail("${field.label} is one of ${field.choices.joinToString()}.")

        // The length is measured after trimming. Control characters such as a newline are refused
        // anywhere in the value.
        value.length > MAX_OPTION_VALUE_LENGTH || value.any(Char::isISOControl) ->
          fail("\"$value\" is not a ${field.label.lowercase()}.")

        else -> field.id to value
      }
    }
    .toMap()

  /**
   * Refuses a remote connection that does not verify the server's certificate.
   * Loopback hosts are exempt, and so is a connection made [viaTunnel].
   */
  fun requireVerifiedTls(host: String, tls: Tls, viaTunnel: Boolean = false) {
    // Checked before the host, so a tunnelled connection passes with any TLS profile.
    if (viaTunnel) return

    // A loopback host may use any TLS profile; a remote one only `Tls.VERIFY`.
    if (!LocalHostChecker.isLoopback(host) && tls != Tls.VERIFY) {
      fail(
        "$host is not on this machine, so the connection must verify the server's certificate: " +
          "choose TLS \"verify\", or reach it through a tunnel on localhost.",
      )
    }
  }
}

package app.datasource

/**
 * Recognizes the hosts that never leave this machine, submitted raw or
 * in the bracketed form a URL requires for IPv6.
 */
object LocalHostChecker {

  private val loopbackNames = setOf(
    "localhost",
    "localhost.localdomain",
    "ip6-localhost",
    "::1",
    "0:0:0:0:0:0:0:1",
  )

  fun isLoopback(host: String): Boolean {
    // " LocalHost " becomes "localhost", and "[::1]" becomes "::1".
    val name = host.trim().lowercase().removePrefix("[").removeSuffix("]")

    return name in loopbackNames ||
      name.endsWith(".localhost") ||
      name.matches(Regex("""127(\.\d{1,3}){3}"""))
  }

  /** Brackets an IPv6 literal for use in a single-host URL; any other host is returned trimmed. */
  fun formatHost(host: String): String {
    val trimmed = host.trim()

    // "fe80::1" becomes "[fe80::1]"; an already bracketed host is left as is.
    return if (trimmed.contains(':') && !trimmed.startsWith("[")) {
      "[$trimmed]"
    } else {
      trimmed
    }
  }
}

/*
 * Error carrying a readable message and, optionally, the program concerned.
 */
package app.datasource

class TunnelException(
    override val message: String,
    val tool: String? = null,
) : RuntimeException(message)

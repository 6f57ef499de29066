package app.datasource

import java.nio.file.Path

/**
 * Resolves trust material for hosts that need more than the platform default trusts.
 */
fun interface CertificateResolver {
    /** A PEM bundle trusting this host, or null for the defaults in force. */
    fun forHost(host: String): Path?

    companion object {
        /** No resolution: every host gets the defaults. */
        private val defaults: CertificateResolver = CertificateResolver { null }
    }
}

/*
 * Builds a PKCS12 truststore holding every X.509 certificate in a source file and writes it beside
 * the source, reusing an existing store whose modification time is not older than the source's.
 */
package app.datasource

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.CertificateFactory

/**
 * Converts a file of X.509 CA certificates into a PKCS12 truststore beside it. The truststore is
 * reused while it is not older than the source.
 */
internal object CertificateConverter {

    fun convertToPkcs12(source: Path): Path {
        // Only the last extension is replaced: ca.crt gives ca.p12, and a name without a dot, such
        // as certs, gives certs.p12.
        val out = source.resolveSibling(source.fileName.toString().substringBeforeLast('.') + ".p12")
        if (Files.exists(out) && Files.getLastModifiedTime(out) >= Files.getLastModifiedTime(source)) return out

        val keyStore = KeyStore.getInstance("PKCS12")
        // Loading with nulls initialises an empty store, which must happen before any entry is
        // set.
        keyStore.load(null, null)
        Files.newInputStream(source).use { input ->
            CertificateFactory.getInstance("X.509").generateCertificates(input).forEachIndexed { index, certificate ->
                keyStore.setCertificateEntry("root-$index", certificate)
            }
        }
        Files.newOutputStream(out).use { keyStore.store(it, PASSWORD.toCharArray()) }
        return out
    }

    // Password of the written truststore.
    private const val PASSWORD = "wtfcode"
}

package app.datasource

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.exists
import kotlin.io.path.readBytes

/**
 * Resolves Amazon RDS hosts to a bundled copy of Amazon's RDS CA certificates, written out to a
 * temporary directory on first use.
 *
 * Returns null for other hosts so the connection defaults apply.
 */
class RdsCertificateResolver(
    private val cacheDir: Path =
        Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-tls-${ProcessHandle.current().pid()}"),
) : CertificateResolver {
    private val bundle: Path by lazy { loadBundle() }

    override fun forHost(host: String): Path? {
        // Trimming, lowercasing and dropping a trailing root dot let "DB.X.RDS.AMAZONAWS.COM."
        // match.
        val instance = host.trim().lowercase().removeSuffix(".")
        return if (rdsSuffixes.any { instance.endsWith(it) }) bundle else null
    }

    private fun loadBundle(): Path = extractResource("tls/aws-rds-global-bundle.pem")

    private fun extractResource(name: String): Path {
        val bytes = checkNotNull(javaClass.getResourceAsStream("/$name")) { "$name is missing." }.use { it.readBytes() }
        Files.createDirectories(cacheDir)
        val target = cacheDir.resolve(name.substringAfterLast('/'))
        // The file is rewritten only when it is missing or its bytes differ.
        if (!target.exists() || !target.readBytes().contentEquals(bytes)) {
            Files.write(target, bytes)
            // Restricting permissions is best effort, and failure on file systems without POSIX
            // attributes is ignored.
            runCatching { Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-------")) }
        }
        target.toFile().deleteOnExit()
        return target
    }

    private companion object {
        /**
         * Hosts ending in ".cn" do not end with the first suffix, so the second is needed.
         */
        val rdsSuffixes = listOf(".rds.amazonaws.com", ".rds.amazonaws.com.cn")
    }
}

package app.datasource

import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.driver.DriverArtifact
import com.altatix.datasource.driver.DriverRelease
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Gets a database driver onto the disk and keeps it, fetching from the repository (Maven Central by default) only
// when it is not already there.
//
// Installing runs on the IO dispatcher. A driver is never half-installed: each jar is fetched to a private file,
// checked against the manifest, and only then moved into place.
class DriverInstaller(
    private val cacheRoot: Path,
    private val repoUrl: URI = URI("https://repo1.maven.org/maven2/"),
    private val httpClient: HttpClient =
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
) {
    // One installation per driver at a time, so concurrent callers wait rather than write the same jars twice over.
    private val mutexes = ConcurrentHashMap<DatabaseDriver, Mutex>()

    // The jars a release's driver occupies on disk once installed, whether or not it is there.
    fun artifactPaths(release: DriverRelease): List<Path> =
        release.jars.map { installDir(release).resolve(it.fileName) }

    // Whether every jar the release names is on disk.
    fun isInstalled(release: DriverRelease): Boolean = artifactPaths(release).all { Files.isRegularFile(it) }

    // The paths of the driver's jars, first fetching any not yet on disk, reporting progress as the bytes arrive.
    //
    // The progress reports how many of the driver's bytes have come in, across every jar, against its total.
    suspend fun ensureInstalled(
        release: DriverRelease,
        progress: (installed: Long, total: Long) -> Unit = { _, _ -> },
    ): List<Path> =
        mutexes.computeIfAbsent(release.driver) { Mutex() }.withLock {
            // Checked again under the lock, so a caller that waited out another's install returns
            // the jars without fetching them.
            if (isInstalled(release)) {
                return@withLock artifactPaths(release)
            }
            // runInterruptible lets cancelling the caller interrupt the blocking download on the
            // IO thread.
            runInterruptible(Dispatchers.IO) {
                var done = 0L
                for (artifact in release.jars) {
                    val target = installDir(release).resolve(artifact.fileName)
                    if (!Files.isRegularFile(target)) {
                        // Progress adds this jar's bytes to those of the jars before it. For
                        // example, with jars of 300 and 100 bytes, 40 bytes into the second
                        // reports 340 of 400.
                        downloadArtifact(release, artifact, target) { fetched -> progress(done + fetched, release.bytes) }
                    }
                    // Jars already on disk count in full, so progress still reaches the release
                    // total.
                    done += artifact.bytes
                }
                // Reached only once every jar is in place, so a failed install leaves other
                // versions on disk.
                removeOldVersions(release)
                artifactPaths(release)
            }
        }

    // The directory holding this release's jars, inside the driver's directory in the cache.
    private fun installDir(release: DriverRelease) = cacheRoot.resolve(release.driver.id).resolve(release.version)

    // Fetching one jar from the repository to the target, size- and digest-checked before it is kept.
    private fun downloadArtifact(
        release: DriverRelease,
        artifact: DriverArtifact,
        target: Path,
        onProgress: (fetched: Long) -> Unit,
    ) {
        Files.createDirectories(target.parent)
        // The temporary file sits beside the target so the atomic move stays within one directory.
        val tmp = Files.createTempFile(target.parent, ".driver-", ".part")
        try {
            val response =
                try {
                    httpClient.send(
                        HttpRequest.newBuilder(repoUrl.resolve(artifact.path)).timeout(Duration.ofMinutes(15)).GET().build(),
                        HttpResponse.BodyHandlers.ofInputStream(),
                    )
                } catch (e: IOException) {
                    System.err.println("Driver install: ${artifact.path} could not be fetched: $e")
                    throw failure("The ${release.driver.title} driver could not be downloaded: check the connection and try again.")
                }
            if (response.statusCode() != HTTP_OK) {
                // The unread body is closed so the connection is released.
                response.body().close()
                throw failure("The ${release.driver.title} driver could not be downloaded (Maven Central answered ${response.statusCode()}).")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            try {
                DigestInputStream(response.body(), digest).use { body ->
                    Files.newOutputStream(tmp).use { out ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER)
                        while (true) {
                            val read = body.read(buffer)
                            if (read < 0) break
                            bytes += read
                            // Checked before writing, so an oversized response stops at the first
                            // read past the published size instead of filling the disk.
                            if (bytes > artifact.bytes) {
                                throw failure("The ${release.driver.title} driver that was downloaded is not the published one (it is larger), so it was not kept.")
                            }
                            out.write(buffer, 0, read)
                            onProgress(bytes)
                        }
                    }
                }
            } catch (e: IOException) {
                System.err.println("Driver install: ${artifact.path} stopped: $e")
                throw failure("The ${release.driver.title} driver's download stopped part way. Try again.")
            }
            // Lowercase hex, two digits per byte, so the manifest digest must be lowercase to
            // compare equal.
            val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
            // A body shorter than the published size fails here too.
            if (bytes != artifact.bytes || actual != artifact.sha256) {
                throw failure("The ${release.driver.title} driver that was downloaded is not the published one (its checksum differs), so it was not kept.")
            }
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary file is gone; on any failure this removes the
            // partial download.
            Files.deleteIfExists(tmp)
        }
    }

    // Removing the driver's directories for versions other than this release's.
    private fun removeOldVersions(release: DriverRelease) {
        val driverDir = cacheRoot.resolve(release.driver.id)
        // The listing is collected and its stream closed before anything is deleted.
        Files.list(driverDir).use { entries ->
            entries.filter { Files.isDirectory(it) && it.fileName.toString() != release.version }.toList()
        }.forEach { old -> old.toFile().deleteRecursively() }
    }

    private fun failure(message: String) = EngineException(503, "DATABASE_DRIVER", message)

    private companion object {
        const val HTTP_OK = 200
        // Progress is reported once per read, so at most every 64 KiB.
        const val DOWNLOAD_BUFFER = 64 * 1024
    }
}

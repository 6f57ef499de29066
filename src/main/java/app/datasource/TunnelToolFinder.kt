package app.datasource

import com.altatix.datasource.tunnel.TunnelToolStatus
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Locates the executables a tunnelled query needs: `aws`, the
 * Session Manager plugin, and `ssh`.
 *
 * The search directories are computed once, on first use.
 */
class TunnelToolFinder(
  private val env: Map<String, String> = System.getenv(),
  private val homeDir: Path = Path.of(System.getProperty("user.home")),
) {

  /**
   * Built on first use and then reused, so every lookup in one finder searches the same list.
   */
  private val pathDirs: List<Path> by lazy { buildSearchDirs() }

  /** Directories searched, in precedence order: `$PATH` first, then the install and fallback directories. */
  fun pathDirs(): List<Path> = pathDirs

  /** Resolves [name] to an executable regular file, or null when no searched directory holds one. */
  fun findExecutable(name: String): Path? = pathDirs()
    .asSequence()
    .map { dir -> dir.resolve(name) }
    .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

  /** Resolves all three tools a tunnelled query needs. */
  fun checkTools(): TunnelToolStatus = TunnelToolStatus(
    ssh = findExecutable("ssh") != null,
    aws = findExecutable("aws") != null,
    plugin = findExecutable("session-manager-plugin") != null,
  )

  /** The searched directories joined into a `PATH`-style string. */
  fun searchPathString(): String =
    pathDirs().joinToString(separator = File.pathSeparator)

  private fun buildSearchDirs(): List<Path> {
    // A missing `PATH` becomes an empty string whose single blank entry is filtered out, leaving
    // only the install and fallback directories. An empty entry, as in "/usr/bin::/bin", is
    // dropped too.
    val pathEntries = env["PATH"].orEmpty()
      .split(File.pathSeparatorChar)
      .filter { it.isNotBlank() }
      .map(Path::of)
    // Appended after the `PATH` entries, so a tool found on `PATH` wins over an installed copy.
    val standaloneSsmDirs = SsmInstallDirs.installDirs(homeDir, env)

    // `distinct` keeps each directory in its first, highest-precedence position.
    return (pathEntries + standaloneSsmDirs + FALLBACK_DIRS.map(Path::of)).distinct()
  }

  companion object {
    // Searched after `$PATH` and the install directories.
    private val FALLBACK_DIRS = buildList {
      add("/usr/local/sessionmanagerplugin/bin")
    }
  }
}

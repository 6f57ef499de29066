/*
 * Lists the SSH host aliases a user can connect to by name, read from the user's SSH config and
 * the files its Include lines name. Include arguments resolve against the .ssh directory, and a
 * wildcard in the last path part expands to matching files in sorted order. Host arguments from
 * all those lines are then kept once each.
 */
package app.datasource

import java.nio.file.Files
import java.nio.file.Path

internal object SshConfigReader {
  /** Host names listed in `~/.ssh/config`, `Include`d files following suit. */
  fun readHostNames(home: Path = Path.of(System.getProperty("user.home"))): List<String> {
    val sshDir = home.resolve(".ssh")
    val config = sshDir.resolve("config")
    // A missing config gives an empty list rather than an error.
    if (!Files.isRegularFile(config)) return emptyList()

    val lines = Files.readAllLines(config)
    val includes =
      lines
        .mapNotNull(::parseConfigLine)
        .filter { it.first().equals("Include", ignoreCase = true) }
        .flatMap { it.drop(1) }
        .map { pattern -> sshDir.resolve(pattern.replaceFirst("~/", "$home/")) }
        // A wildcard in the last part, as in "config.d/*", names every file it matches there.
        .flatMap { path ->
          if (path.fileName.toString().none { it in "*?[" }) listOf(path)
          else runCatching { Files.newDirectoryStream(path.parent, path.fileName.toString()).use { it.sorted() } }.getOrElse { emptyList() }
        }
        .filter { Files.isRegularFile(it) }
    // An unreadable included file adds no lines instead of failing the whole read.
    val included = includes.flatMap { file -> runCatching { Files.readAllLines(file) }.getOrElse { emptyList() } }

    return (lines + included)
      .mapNotNull(::parseConfigLine)
      .filter { it.first().equals("Host", ignoreCase = true) }
      .flatMap { it.drop(1) }
      .filter { name -> name.none { it == '*' || it == '?' || it == '!' } }
      .distinct()
  }

  private fun parseConfigLine(line: String): List<String>? {
    val trimmed = line.trim()
    if (trimmed.isEmpty() || trimmed.startsWith("#")) return null
    // For example, "Host = a  b" splits into [Host, a, b], because empty pieces from repeated
    // separators are dropped.
    return trimmed.split(' ', '\t', '=').filter { it.isNotBlank() }.ifEmpty { null }
  }
}

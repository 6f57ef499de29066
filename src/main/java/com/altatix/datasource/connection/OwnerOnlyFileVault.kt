package com.altatix.datasource.connection

import app.datasource.Transport
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException

/**
 * [Transport] that keeps each key's password in one small JSON file with owner-only
 * permissions (`rw-------`), written atomically (temp file in the same directory, then rename).
 *
 * Where the filesystem does not support POSIX permissions, the file is created without them.
 *
 * All calls are serialized through one [Mutex] and run interruptibly on `Dispatchers.IO`.
 */
class OwnerOnlyFileVault(private val file: Path) : Transport {

  /**
   * Serializes each read-modify-write so concurrent store() or forget() calls on this instance
   * cannot drop each other's change.
   */
  private val lock = Mutex()

  override suspend fun fetch(key: String): String? =
    lock.withLock { loadAll()[key] }

  override suspend fun store(key: String, secret: String) {
    lock.withLock {
      // An existing password for the same key is replaced.
      val all = loadAll() + (key to secret)
      saveAll(all)
    }
  }

  override suspend fun forget(key: String) {
    lock.withLock {
      val all = loadAll()
      // A missing key writes nothing, so forget() never creates the file.
      if (key in all) saveAll(all - key)
    }
  }

  private suspend fun loadAll(): Map<String, String> =
    runInterruptible(Dispatchers.IO) { readPasswords() }

  private suspend fun saveAll(passwords: Map<String, String>) {
    runInterruptible(Dispatchers.IO) { writePasswords(passwords) }
  }

  private fun readPasswords(): Map<String, String> {
    if (!Files.isRegularFile(file)) return emptyMap()
    val kept = try {
      Json.mapper.readValue(Files.readString(file), Kept::class.java)
    } catch (_: JacksonException) {
      // A corrupt file acts as an empty store: the next store() rewrites it.
      return emptyMap()
    }
    return kept.passwords
  }

  private fun writePasswords(passwords: Map<String, String>) {
    Files.createDirectories(file.parent)

    // Write the whole store to a sibling temp file first, then rename over the real one,
    // so a crash never leaves a half-written vault behind.
    val temp = file.resolveSibling(file.fileName.toString() + TEMP_SUFFIX)
    // A temp file left by an interrupted earlier write would make createFile fail, so it is
    // removed first.
    Files.deleteIfExists(temp)

    val owner = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(OWNER_ONLY))
    // The file gets owner-only permissions at creation, so the secret is never readable by others
    // between write and rename. Filesystems without POSIX permissions reject that attribute, and
    // the fallback creates it with default permissions.
    val safeTemp = runCatching { Files.createFile(temp, owner) }
      .getOrElse { Files.createFile(temp) }

    Files.writeString(safeTemp, Json.mapper.writeValueAsString(Kept(passwords = passwords)))
    Files.move(safeTemp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

  /** Internal on-disk envelope. */
  private data class Kept(
    val version: Int = 1,
    val passwords: Map<String, String> = emptyMap(),
  )

  private companion object {
    const val OWNER_ONLY = "rw-------"
    const val TEMP_SUFFIX = ".tmp"
  }
}

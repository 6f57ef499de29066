package com.altatix.datasource.driver

import app.datasource.PlatformDetector
import java.util.Properties

/**
 * Pinned driver versions, checksums and sizes for this build, read from "drivers.properties".
 *
 * A driver whose jar is not pinned for the detected platform resolves to nothing.
 */
class DriverCatalog(
    private val pins: Map<String, String> = loadPins(),
    private val platform: String? = PlatformDetector.platformKey(),
) {
    fun resolve(driver: DatabaseDriver): DriverRelease? {
        // No version pinned under the key means the driver is not shipped.
        val version = pins[driver.key] ?: return null
        // "{platform}" drivers ship one classifier jar per platform: resolve against the platform
        // detected at runtime, and treat no detectable platform as not shipped. Their pin keys carry
        // the platform with '_' turned into '.'.
        val classifier = when {
            driver.classifier == "{platform}" -> platform ?: return null
            else -> driver.classifier
        }
        // A platform "a_b" gives the key "duckdb.a.b", read as "duckdb.a.b.sha256" and
        // "duckdb.a.b.bytes".
        val keyToken = if (driver.classifier == "{platform}") "${driver.key}.${platform?.replace('_', '.')}" else driver.key
        val checksum = pins["$keyToken.sha256"] ?: return null
        // A missing or non-numeric size makes the driver unresolvable.
        val size = pins["$keyToken.bytes"]?.toLongOrNull() ?: return null
        val suffix = classifier?.let { "-$it" } ?: ""
        val name = "${driver.artifact}-$version$suffix.jar"
        // Maven repository layout: group "org.postgresql" becomes
        // "org/postgresql/postgresql/<version>/<name>".
        val path = "${driver.group.replace('.', '/')}/${driver.artifact}/$version/$name"
        // The checksum is lowercased so upper-case hex pins compare equal.
        return DriverRelease(driver, version, listOf(DriverArtifact(path, checksum.lowercase(), size)))
    }

    companion object {
        fun loadPins(): Map<String, String> {
            val properties = Properties()
            // Relative resource name, looked up in this class's package.
            val stream = DriverCatalog::class.java.getResourceAsStream("drivers.properties")
                ?: error("This build pins no database drivers: drivers.properties is missing.")
            stream.use { properties.load(it) }
            return properties.stringPropertyNames().associateWith { properties.getProperty(it) }
        }
    }
}

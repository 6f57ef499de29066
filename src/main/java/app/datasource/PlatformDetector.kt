package app.datasource

import java.util.Locale

// A platform, in the form the driver manifest names its jar for.
object PlatformDetector {
    // The key for the named platform, such as macos_arm64, or null when it is outside the supported set.
    // By default the platform is the one the JVM reports through os.name and os.arch.
    fun platformKey(
        osName: String = System.getProperty("os.name") ?: "",
        arch: String = System.getProperty("os.arch") ?: "",
    ): String? {
        // Locale.ROOT keeps the lowercasing the same under every default locale, so the prefix
        // checks below match.
        val os = osName.lowercase(Locale.ROOT)
        val operatingSystem =
            when {
                os.startsWith("mac") || os.startsWith("darwin") -> "macos"
                os.startsWith("linux") -> "linux"
                os.startsWith("windows") -> "windows"
                else -> return null
            }
        val architecture =
            when (arch.lowercase(Locale.ROOT)) {
                "aarch64", "arm64" -> "arm64"
                "x86_64", "x64", "amd64" -> "amd64"
                else -> return null
            }
        // For example, os.name "Mac OS X" with os.arch "aarch64" gives macos_arm64.
        return "${operatingSystem}_$architecture"
    }
}

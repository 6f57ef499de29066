package com.altatix.datasource.driver

/** One pinned jar for a driver: its repository path, SHA-256 and size. */
data class DriverArtifact(
    val path: String,
    val sha256: String,
    val bytes: Long,
) {
    /**
     * Last path segment: "a/b/x.jar" gives "x.jar", and a path without '/' is returned whole.
     */
    val fileName: String get() = path.substringAfterLast('/')
}

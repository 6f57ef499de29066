/*
 * Groups the jars fetched for one pinned driver version; bytes totals their sizes.
 */
package com.altatix.datasource.driver

data class DriverRelease(
    val driver: DatabaseDriver,
    val version: String,
    /** The jars to fetch. */
    val jars: List<DriverArtifact>,
) {
    val bytes: Long get() = jars.sumOf { it.bytes }
}

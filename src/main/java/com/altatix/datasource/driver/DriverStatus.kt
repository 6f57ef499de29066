/*
 * Holds one driver's title, optional version and byte size, and its state.
 */
package com.altatix.datasource.driver

data class DriverStatus(
    val id: DatabaseDriver,
    val title: String,
    val version: String?,
    val bytes: Long?,
    val state: DriverState,
)

/*
 * Describes an engine by its title, API version, server versions text, optional default port,
 * fields, capabilities and optional driver.
 */
package com.altatix.datasource.engine

import com.altatix.datasource.driver.DatabaseDriver

data class EngineInfo(
    val id: DatabaseEngine,
    val title: String,
    val apiVersion: Int,
    val serverVersions: String,
    val defaultPort: Int?,
    val fields: List<EngineField>,
    val capabilities: List<String>,
    val driver: DatabaseDriver? = null,
)

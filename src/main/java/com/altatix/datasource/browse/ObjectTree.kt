/*
 * Groups a connection's schemas with its engine and server, each schema carrying its own table
 * list.
 */
package com.altatix.datasource.browse

import com.altatix.datasource.engine.DatabaseEngine

data class ObjectTree(
    val connection: String,
    val engine: DatabaseEngine,
    val server: String,
    val schemas: List<SchemaObjects>
)

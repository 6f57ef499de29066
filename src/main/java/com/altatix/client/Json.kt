/*
 * Callers share this one mapper instead of building their own; it is built once, when the object
 * is first used.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

// The program's one JSON mapper: Jackson with the Kotlin module, so data classes read and write
// by their constructor parameters and defaults.
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(kotlinModule())
        .build()
}

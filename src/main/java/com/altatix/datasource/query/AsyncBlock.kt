/*
 * Wraps a plain function so a coroutine can call it for its result.
 */
package com.altatix.datasource.query

import kotlinx.coroutines.CoroutineScope

internal class AsyncBlock<T>(private val block: () -> T) {
    suspend fun runAsync(scope: CoroutineScope): T = block()
}

/*
 * Cancels the wrapped statement execution directly in the calling coroutine when launchCancelTask
 * runs.
 */
package com.altatix.datasource.query

import app.datasource.CancellableStatement
import kotlinx.coroutines.CoroutineScope

internal class CancelTaskHandler(private val execution: CancellableStatement) {
    suspend fun launchCancelTask(scope: CoroutineScope) { execution.cancel() }
}

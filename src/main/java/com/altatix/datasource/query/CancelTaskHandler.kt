package com.altatix.datasource.query

import app.datasource.QueryExecution
import kotlinx.coroutines.CoroutineScope

internal class CancelTaskHandler(private val execution: QueryExecution) {
    /**
     * Cancels the held execution directly, within the calling coroutine, on every call.
     */
    suspend fun launchCancelTask(scope: CoroutineScope) { execution.cancel() }
}

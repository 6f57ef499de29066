package com.altatix.datasource.query

import app.datasource.QueryExecution
import kotlinx.coroutines.CoroutineScope

internal class CancelOnClose(private val execution: QueryExecution) {
    /**
     * Cancels the execution this was built with, each time it is called.
     */
    suspend fun launchCancel(scope: CoroutineScope) { execution.cancel() }
}

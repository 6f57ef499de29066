/*
 * Cancels the wrapped statement execution when a coroutine calls launchCancel.
 */
package com.altatix.datasource.query

import app.datasource.CancellableStatement
import kotlinx.coroutines.CoroutineScope

internal class CancelOnClose(private val execution: CancellableStatement) {
    suspend fun launchCancel(scope: CoroutineScope) { execution.cancel() }
}

package com.altatix.datasource.query

import java.sql.Statement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

// Runs the block on the IO dispatcher; if the wait is cancelled, the JDBC statement is cancelled too.
internal class AwaitAndCancel<T>(private val block: () -> T, private val statement: Statement) {
    suspend fun runCancellable(scope: CoroutineScope): T {
        val deferred = scope.async(Dispatchers.IO) { AsyncBlock(block).runAsync(this) }
        // Blocking JDBC calls ignore coroutine cancellation, so the statement is cancelled too.
        try { return deferred.await() } catch (e: CancellationException) {
            // A failed statement cancel is ignored so that e still propagates.
            runCatching { statement.cancel() }; throw e
        }
    }
}

/*
 * Closes the statement held in the Ref, if any, rolls back the connection, then closes it.
 */
package com.altatix.datasource.query

import java.sql.Connection
import java.sql.PreparedStatement
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class RollbackHandler(private val ref: Ref.ObjectRef<PreparedStatement?>,
                      private val connection: Connection) {
    suspend fun runRollback(scope: CoroutineScope): Result<Unit> {
        // Failures here are dropped so the later steps still run; only the outcome of closing the
        // connection is returned.
        runCatching { ref.element?.close() }; runCatching { connection.rollback() }
        return runCatching { connection.close() }
    }
}

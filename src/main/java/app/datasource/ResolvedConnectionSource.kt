package app.datasource

import com.altatix.datasource.connection.Resolved
import java.sql.Connection
import java.sql.PreparedStatement
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ResolvedConnectionSource(
    private val resolved: Resolved,
    private val connections: ConnectionManager,
) : SqlConnectionSource {
    override fun getId(): String =
        resolved.profile.id

    override fun getName(): String =
        resolved.profile.name

    override fun backslashEscapes(): Boolean =
        resolved.sql.backslashEscapes()

    override fun bindParameter(statement: PreparedStatement, index: Int, value: String) {
        resolved.sql.bindParameter(statement, index, value)
    }

    override suspend fun openConnection(write: Boolean, cancellation: CancellableStatement): Connection {
        // NonCancellable lets a started connect finish, so a caller cancelled meanwhile closes its
        // connection instead of abandoning it; IO because connecting blocks.
        var opened: Connection? = null
        val connection = try {
            withContext(NonCancellable + Dispatchers.IO) {
                try {
                    resolved.sql.openConnection(resolved.target, write, ConnectionManager.TIMEOUT_SECONDS).also { opened = it }
                } catch (throwable: Exception) {
                    // Every connect failure surfaces as the connection manager's failure for this profile.
                    throw connections.toFailure(resolved.profile, throwable)
                }
            }
        } catch (cancelled: CancellationException) {
            opened?.close()
            throw cancelled
        }
        // Marked connected only after connect has succeeded.
        connections.markConnected(resolved.profile.id)
        return connection
    }
}

package app.datasource

import com.altatix.datasource.connection.Resolved
import java.sql.Connection
import java.sql.PreparedStatement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ResolvedConnectionSource(
    private val resolved: Resolved,
    private val listener: ConnectionListener,
) : SqlConnectionSource {
    override val id: String
        get() = resolved.profile.id

    override val name: String
        get() = resolved.profile.name

    override val isReusable: Boolean
        get() = resolved.sql.isReusable

    override fun bindParameter(statement: PreparedStatement, index: Int, value: String) {
        resolved.sql.bindParameter(statement, index, value)
    }

    override suspend fun openConnection(write: Boolean, cancellation: CancellableStatement): Connection {
        // NonCancellable lets a started connect finish and return its connection instead of
        // abandoning it; IO because connecting blocks.
        val connection = withContext(NonCancellable + Dispatchers.IO) {
            try {
                resolved.sql.connect(resolved.target, write, 10)
            } catch (throwable: Exception) {
                // Every connect failure surfaces as the listener's failure for this profile.
                throw listener.toFailure(resolved.profile, throwable)
            }
        }
        // Marked connected only after connect has succeeded.
        listener.markConnected(resolved.profile.id)
        return connection
    }
}

/*
 * Finds the indexes on a table that lead with chosen columns, then asks the engine's planner to
 * measure a read-only query against them. planIndex resolves the connection, refuses anything but
 * a single parsed SELECT or WITH read, and refuses an empty column list. It then starts progress
 * tracking and borrows a connection for probeIndexPlan. Progress ends as complete, cancelled or
 * failed to match how the call ends, and each caught error is rethrown.
 */
package app.datasource

import com.altatix.datasource.connection.Resolved
import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.query.SqlCheck
import com.altatix.datasource.query.StatementKind
import com.altatix.notification.Work
import java.sql.Connection
import java.sql.SQLException
import java.util.concurrent.CancellationException

class IndexPlanner(
  private val connections: ConnectionManager,
  private val tracker: ProgressTracker,
) {
  suspend fun planIndex(connectionId: String, probe: IndexProbe): IndexPlan {
    val resolved = connections.resolveConnection(connectionId)
    val check = SqlStatementGuard.checkSql(probe.query, resolved.sql.backslashEscapes())
    if (
      !check.parsed ||
        check.kind != StatementKind.READ ||
        check.verb !in setOf("SELECT", "WITH")
    )
      fail("Choose a single read-only SELECT to measure.")
    if (probe.columns.isEmpty()) fail("Choose the ordered index columns to verify.")

    val work = Work("database-index-plan", "Check query plan")
    val progress = tracker.begin(work)
    try {
      return connections
        .withConnection(resolved) { probeIndexPlan(resolved, probe, check, it) }
        .also { progress.complete("") }
    } catch (error: CancellationException) {
      progress.cancel()
      throw error
    } catch (error: InterruptedException) {
      progress.cancel()
      throw error
    } catch (error: Throwable) {
      progress.fail(ErrorMapper.map(error))
      throw error
    }
  }

  private fun fail(message: String): Nothing {
    throw EngineException(422, "DATABASE_REFUSED", message)
  }

  private fun probeIndexPlan(
    resolved: Resolved,
    probe: IndexProbe,
    check: SqlCheck,
    connection: Connection,
  ): IndexPlan =
    try {
      val planner = resolved.sql.createPlanner(connection)
      // Keeps the names of indexes whose leading keys equal the requested columns in order: for
      // columns [a, b], keys [a, b, c] match but [b, a] do not.
      val existing =
        planner
          .listIndexes(resolved.sql, connection, probe.schema, probe.table)
          .filter { it.keys.take(probe.columns.size) == probe.columns }
          .mapTo(mutableSetOf()) { it.name }
      // The check's SQL replaces the query text as submitted.
      planner.planIndex(connection, probe.copy(query = check.sql), existing)
    } catch (error: SQLException) {
      // SQL errors from listing or planning become 422 DATABASE_QUERY refusals, keeping the
      // driver's message when it has one.
      throw EngineException(
        422,
        "DATABASE_QUERY",
        error.message ?: "The database could not measure this query.",
      )
    }
}

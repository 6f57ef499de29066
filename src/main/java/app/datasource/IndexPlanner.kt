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
  private val executor: ConnectionManager,
  private val tracker: ProgressTracker,
) {
  suspend fun planIndex(connectionId: String, proposal: IndexProbe): IndexPlan {
    val resolved = executor.resolveConnection(connectionId)
    val statement = SqlStatementGuard.checkSql(proposal.query, resolved.sql.supportsCommit())
    // Only a single parsed read that starts with SELECT or WITH can be measured.
    if (
      !statement.parsed ||
        statement.kind != StatementKind.READ ||
        statement.verb !in setOf("SELECT", "WITH")
    )
      fail("Choose a single read-only SELECT to measure.")
    if (proposal.columns.isEmpty()) fail("Choose the ordered index columns to verify.")

    val work = Work("database-index-plan", "Check query plan")
    val progress = tracker.begin(work)
    try {
      return executor
        .withConnection(resolved) { probeIndexPlan(resolved, proposal, statement, it) }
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
    proposal: IndexProbe,
    statement: SqlCheck,
    connection: Connection,
  ): IndexPlan =
    try {
      val session = resolved.sql.createSession(connection)
      val existing =
        session
          .listIndexes(resolved.sql, connection, proposal.schema, proposal.table)
          .filter { it.keys.take(proposal.columns.size) == proposal.columns }
          .mapTo(mutableSetOf()) { it.name }
      // The statement's checked SQL replaces the query text as submitted.
      session.planIndex(connection, proposal.copy(query = statement.sql), existing)
    } catch (error: SQLException) {
      throw EngineException(
        422,
        "DATABASE_QUERY",
        error.message ?: "The database could not measure this query.",
      )
    }
}

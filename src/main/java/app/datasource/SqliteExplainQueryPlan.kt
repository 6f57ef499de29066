/*
 * Asks SQLite for a query plan without running the query, and picks candidate indexes from the
 * plan detail texts.
 */
package app.datasource

import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.index.PlanMethod
import java.sql.Connection

/**
 * SQLite planner: `EXPLAIN QUERY PLAN`.
 */
internal object SqliteExplainQueryPlan : EnginePlanner(PlanMethod("EXPLAIN QUERY PLAN", false)) {

  override fun planIndex(connection: Connection, probe: IndexProbe, candidates: Set<String>): IndexPlan {
    val plan = queryStrings(connection, "EXPLAIN QUERY PLAN ${probe.query}", 4)
    // Only the main schema is matched; any other schema yields no indexes.
    val used = if (probe.schema != "main") emptyList() else candidates.filter { name ->
      plan.any { detail -> detail.substringAfter(" USING COVERING INDEX ", detail.substringAfter(" USING INDEX ", "")).let { it == name || it.startsWith("$name (") } }
    }
    // The query is not executed, so no time is given.
    return IndexPlan(null, used, plan.joinToString("\n"))
  }
}

/*
 * Has the dialect run EXPLAIN for the probe, reads one column of each plan row, and joins the rows
 * into a single text. A candidate counts when its name occurs as a substring anywhere in that
 * text.
 */
package app.datasource

import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.index.PlanMethod
import java.sql.Connection

/**
 * Plain `EXPLAIN`: a candidate index counts when its name appears anywhere in the plan. No
 * execution time is reported.
 */
class ExplainPlanner(private val dialect: SqlDialect, private val column: Int = 1) : EnginePlanner(PlanMethod("EXPLAIN", executes = false)) {

    override fun planIndex(connection: Connection, probe: IndexProbe, candidates: Set<String>): IndexPlan {
        // Each row of the plan column becomes a one-cell row; rows are joined into a single plan text.
        val rows = dialect.runExplain(connection, probe.query) { sql -> queryStrings(connection, sql, column).map { listOf(it) } }
        // A null cell becomes an empty string, so the row still yields an empty line.
        val plan = rows.joinToString("\n") { row -> row.joinToString(" ") { it.orEmpty() } }
        // Substring matching also counts idx_a when only idx_ab appears in the plan.
        return IndexPlan(
            millis = null,
            used = candidates.filter { it in plan },
            plan = plan,
        )
    }
}

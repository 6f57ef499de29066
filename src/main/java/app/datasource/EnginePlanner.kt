/*
 * Subclasses supply planIndex, which runs a probe and reports the plan and the indexes it used.
 * listIndexes has a shared default: it asks the SQL dialect for a table's indexes and wraps each
 * one as a ReviewIndex. The method given to the constructor is kept so subclasses can build their
 * explain statement from it.
 */
package app.datasource

import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.index.PlanMethod
import com.altatix.datasource.index.ReviewIndex
import java.sql.Connection

/**
 * How an engine weighs candidate indexes for a probe query, and the [PlanMethod] it uses to do so.
 */
abstract class EnginePlanner(val method: PlanMethod) {

    /**
     * The indexes on [table], as review candidates labelled with their columns.
     */
    open fun listIndexes(
        dialect: SqlDialect,
        connection: Connection,
        schema: String,
        table: String,
    ): List<ReviewIndex> = dialect.listIndexes(connection, schema, table).map { index ->
        val columns = index.columns.joinToString()
        // The definition reads as the name, a colon and the comma-joined columns, e.g. idx_a: a,
        // b.
        ReviewIndex(name = index.name, definition = "${index.name}: $columns", keys = index.columns)
    }

    /**
     * Runs the probe and reports the plan and the candidate indexes it used.
     */
    abstract fun planIndex(connection: Connection, probe: IndexProbe, candidates: Set<String>): IndexPlan
}

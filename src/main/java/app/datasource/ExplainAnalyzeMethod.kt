/*
 * Runs the probe under EXPLAIN ANALYZE (VERBOSE) and goes over the returned text lines twice. The
 * first pass collects the candidate indexes that appear in a node's actual statistics on a table
 * the probe refers to. The second pass turns the execution time line into milliseconds. Both
 * results are returned in the IndexPlan together with the raw plan text.
 */
package app.datasource

import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.index.PlanMethod
import java.sql.Connection

/**
 * Trino's `EXPLAIN ANALYZE (VERBOSE)`: runs the probe, then reads which candidate indexes were
 * scanned and how long the query took.
 */
object ExplainAnalyzeMethod : EnginePlanner(PlanMethod("EXPLAIN ANALYZE", executes = true)) {

    override fun planIndex(connection: Connection, probe: IndexProbe, candidates: Set<String>): IndexPlan {
        val plan = queryStrings(connection, "EXPLAIN ANALYZE (VERBOSE) " + probe.query)

        // A candidate counts when a node's actual statistics name it on a table the probe refers to.
        val referenced = referencedTables(probe, connection.schema, false)
        val probedIndexes = LinkedHashSet<String>()
        // An actual row count line sets this flag and each new node marker clears it, so only
        // table lines that follow a node's actual statistics are read.
        var inActual = false
        for (line in plan) {
            // Strip the plan's tree drawing before reading the line.
            val text = line.trimStart(' ', '│', '├', '└', '─')
            when {
                // A new node starts.
                text.startsWith("•") -> inActual = false
                text.startsWith("actual row count:") -> inActual = true
                inActual && text.startsWith("table: ") -> {
                    val body = text.removePrefix("table: ")
                    // For example, table: cat.s.orders@idx_a splits into cat.s.orders and idx_a;
                    // splitting at the last @ keeps any earlier @ inside the table part.
                    if (body.substringBeforeLast('@') in referenced) {
                        val index = body.substringAfterLast('@')
                        if (index in candidates) probedIndexes.add(index)
                    }
                }
            }
        }

        // Execution time, in milliseconds.
        val time = plan.firstOrNull { it.startsWith("execution time: ") }
            ?.substringAfter(": ")
            ?.let { durationPattern.matchEntire(it) }
            ?.let { match ->
                match.groupValues[1].toDouble() * when (match.groupValues[2]) {
                    "s" -> 1_000.0
                    "ms" -> 1.0
                    "ns" -> 1e-6
                    else -> 1e-3 // us, µs, μs
                }
            }

        // millis stays null when there is no execution time line or its value does not match the
        // pattern: 1.5s gives 1500.0, 250us gives 0.25, but 2m gives null.
        return IndexPlan(
            millis = time,
            used = probedIndexes.toList(),
            plan = plan.joinToString("\n"),
        )
    }

    // "µs" (U+00B5), "μs" (U+03BC) and "us" are all read as microseconds.
    private val durationPattern = Regex("([0-9.]+)(ns|µs|μs|us|ms|s)")
}

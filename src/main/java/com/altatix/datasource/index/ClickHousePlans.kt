package com.altatix.datasource.index

import app.datasource.EnginePlanner
import app.datasource.queryStrings
import java.sql.Connection

/**
 * ClickHouse backend for [EnginePlanner]. It plans a probe with `EXPLAIN indexes = 1`, which only
 * plans and never executes the query. The output lists `PrimaryKey` and `Skip` steps (among others)
 * with their `Name:` and `Granules: read/total`. [planIndex] returns the names whose step actually
 * *narrowed* granules.
 */
object ClickHousePlans : EnginePlanner(PlanMethod("EXPLAIN indexes = 1", executes = false)) {

    private val kindNames = setOf("MinMax", "Partition", "PrimaryKey", "Skip")

    override fun planIndex(
        connection: Connection,
        probe: IndexProbe,
        candidates: Set<String>,
    ): IndexPlan {
        val lines = queryStrings(connection, "EXPLAIN indexes = 1 ${probe.query}")
        // Steps that read every granule, or that have no Granules line, are dropped, so an index
        // that was consulted but pruned nothing is not reported as used.
        val narrowing = parseSteps(lines).filter { it.narrows }
        // A name is "used" if a narrowing step carries it, or if it is the sparse primary key
        // (`primary key (sparse, not unique)`) and a PrimaryKey step narrowed.
        return IndexPlan(
            millis = null,
            used = candidates.filter { candidate ->
                narrowing.any { it.name == candidate || (it.kind == "PrimaryKey" && candidate == "primary key (sparse, not unique)") }
            },
            plan = lines.joinToString("\n"),
        )
    }

    /** One EXPLAIN step. [narrows] is true when the step read fewer granules than the total. */
    data class Step(val kind: String, val name: String?, val narrows: Boolean)

    /**
     * Parse `EXPLAIN indexes = 1` output into [Step]s. A step starts at a line whose trimmed text is
     * one of `MinMax`, `Partition`, `PrimaryKey` or `Skip`; its attributes (`Name:`, `Granules:`) are
     * the following lines at a deeper indent. We stop accumulating a step's attributes at the next
     * line at the *same* (or a lesser) indent or at a blank line.
     */
    fun parseSteps(lines: List<String>): List<Step> {
        val steps = mutableListOf<Step>()
        var i = 0
        while (i < lines.size) {
            val kind = lines[i].trim()
            // Only a line that is exactly a kind starts a step. All other lines are skipped.
            if (kind !in kindNames) { i++; continue }
            val indent = lines[i].takeWhile { it.isWhitespace() }.length
            var name: String? = null
            var narrows = false
            i++
            while (i < lines.size && lines[i].isNotBlank()) {
                val lead = lines[i].takeWhile { it.isWhitespace() }.length
                // Attributes must be indented deeper than their kind line. A line at the same or a
                // lesser indent starts the next step or a parent node.
                if (lead <= indent) break                       // next step (or dedent) ends this step
                val t = lines[i].trim()
                if (t.startsWith("Name: ")) name = t.removePrefix("Name: ")
                if (t.startsWith("Granules: ")) {
                    val parts = t.removePrefix("Granules: ").split('/').map { it.trim().toLongOrNull() }
                    val (read, total) = parts.getOrNull(0) to parts.getOrNull(1)
                    // Example: `Granules: 3/10` narrows, but `10/10`, a lone `3`, or a non-numeric
                    // side leaves narrows false.
                    narrows = read != null && total != null && read < total
                }
                i++
            }
            // A step is kept even without a Name line. Its name is then null, so it can match only
            // through the PrimaryKey rule.
            steps += Step(kind, name, narrows)
        }
        return steps
    }
}

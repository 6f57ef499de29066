/*
 * Runs the probe query under an EXPLAIN ANALYZE prefix, reads the one plan text it returns, and
 * reports which candidate indexes that plan used on the probed table, together with the overall
 * time. Names from referencedTables filter out index accesses on other tables. The companion holds
 * two shared instances that differ only in their prefix, and picks a planner from a server version
 * string.
 */
package app.datasource

import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.index.PlanMethod
import java.sql.Connection

class ExplainAnalyzer private constructor(private val explainPrefix: String) : EnginePlanner(PlanMethod("EXPLAIN ANALYZE", true)) {
    override fun planIndex(connection: Connection, probe: IndexProbe, candidates: Set<String>): IndexPlan {
        val tables = referencedTables(probe, connection.catalog)
        // single() throws unless the prefixed query yields exactly one string.
        val plan = queryStrings(connection, "$explainPrefix ${probe.query}").single()
        val lines = plan.lines()
        val usedKeys = lines.mapNotNull { line ->
            // Only lines with actual timings count, and operations that never looped are skipped
            val actualTime = actualTimeRegex.find(line) ?: return@mapNotNull null
            if (actualTime.groupValues[2].toLongOrNull() == 0L) return@mapNotNull null
            // For example, "-> Index lookup on t using idx (a=1)  (cost=0.35 rows=1) (actual
            // time=...)" becomes "Index lookup on t using idx (a=1)".
            val operation = line.trimStart().removePrefix("-> ").substringBefore("  (cost=").substringBefore("  (actual time=")
            val usage = indexUsageRegex.find(operation) ?: return@mapNotNull null
            // Backticks are trimmed so that quoted names match the unquoted labels from
            // referencedTables.
            if (usage.groupValues[1].trim('`') !in tables) return@mapNotNull null
            usage.groupValues[2].trim('`').takeIf(candidates::contains)
        }.distinct()
        // The time comes from the end of the first line's range, so "actual time=0.05..1.25" gives
        // 1.25; it is null if that line has no timing.
        return IndexPlan(millis = lines.firstOrNull()?.let { actualTimeRegex.find(it)?.groupValues?.get(1)?.toDoubleOrNull() }, used = usedKeys, plan = plan)
    }

    companion object {
        /**
         * Group 1 is the end time after "..", and group 2 is the loop count.
         */
        private val actualTimeRegex = Regex("""\(actual time=[0-9.eE+-]+?\.\.([0-9.eE+-]+) rows=\S+ loops=(\d+)\)""")
        /**
         * Names are either backtick-quoted (and may contain spaces) or bare up to whitespace or
         * "(".
         */
        private val indexUsageRegex = Regex("""(?i)\bindex (?:range scan|scan|lookup|skip scan) on (`[^`]+`|\S+) using (`[^`]+`|[^\s(]+)""")

        @JvmStatic
        val treeAnalyzer = ExplainAnalyzer("EXPLAIN ANALYZE FORMAT=TREE")

        @JvmStatic
        val plainAnalyzer = ExplainAnalyzer("EXPLAIN ANALYZE")

        // Picks the plan method the server version supports: JSON before 8.0.18,
        // plain EXPLAIN ANALYZE up to 8.0.20, the tree format afterwards; a MariaDB server its own.
        fun forVersion(serverVersion: String): EnginePlanner {
            // "8.0.19-log" becomes [8, 0, 19]; non-numeric parts count as 0.
            val version = serverVersion.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
            return when {
                serverVersion.contains("MariaDB", ignoreCase = true) -> AnalyzeJsonMethod
                version.first() < 8 -> ExplainJsonMethod
                // A missing patch number counts as 0, and 8.1 or later falls through to the tree
                // format.
                version.first() == 8 && version.getOrNull(1) == 0 -> when (version.getOrElse(2) { 0 }) {
                    in 0..17 -> ExplainJsonMethod
                    in 18..20 -> plainAnalyzer
                    else -> treeAnalyzer
                }
                else -> treeAnalyzer
            }
        }
    }
}

/*
 * Plans an index probe by putting the method name before the probe's query, reading back a single
 * JSON plan and walking it for candidate keys used on the probed tables. The resulting IndexPlan
 * carries the raw plan text, the keys found and, when the plan reports one, a total time. When the
 * method executes the query, a key counts only if its node ran at least one loop.
 */
package app.datasource

import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.index.PlanMethod
import java.sql.Connection
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

abstract class JsonExplainPlanner(name: String, executes: Boolean) :
    EnginePlanner(PlanMethod(name, executes)) {
    override fun planIndex(connection: Connection, probe: IndexProbe, candidates: Set<String>): IndexPlan {
        // single() throws unless the explain returns exactly one row holding the whole plan.
        val plan = queryStrings(connection, "${method.name} ${probe.query}").single()
        val planJson = jsonMapper.readTree(plan)
        // Only nodes naming one of these tables count; referencedTables builds them from the probe
        // and the connection's current catalog.
        val tables = referencedTables(probe, connection.catalog)
        // buildSet hands its builder in as usedKeys, so a key found on several nodes is kept once,
        // in the order it was first met.
        val usedKeys = buildSet { collectUsedKeys(tables, candidates, plan = planJson, usedKeys = this) }
        // The total time is read only when present and numeric; otherwise it is null.
        return IndexPlan(millis = planJson.path("query_block").path("r_total_time_ms").takeIf(JsonNode::isNumber)?.asDouble(), used = usedKeys.toList(), plan = plan)
    }

    companion object {
        private val jsonMapper = JsonMapper.builder().build()

        // Walks the whole JSON plan and collects the keys used on the probed tables;
        // for executing methods only keys on nodes that actually ran are counted.
        private fun JsonExplainPlanner.collectUsedKeys(tables: Set<String>, keys: Set<String>, plan: JsonNode, usedKeys: MutableSet<String>) {
            plan.takeIf(JsonNode::isObject)?.let { node ->
                val key = node.path("key").asString("")
                // A missing r_loops reads as 0, so executing methods drop nodes without a loop
                // count.
                if (node.path("table_name").asString("") in tables && key in keys && (!method.executes || node.path("r_loops").asLong(0) > 0)) usedKeys += key
            }
            // Recursion visits array elements and object fields alike, so nested blocks are
            // searched too.
            plan.takeIf(JsonNode::isContainer)?.forEach { collectUsedKeys(tables, keys, it, usedKeys) }
        }
    }
}

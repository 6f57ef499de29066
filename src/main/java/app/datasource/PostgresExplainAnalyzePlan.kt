/*
 * Runs the probe query under EXPLAIN ANALYZE so PostgreSQL actually executes it, then reads the
 * JSON plan and reports which candidate indexes really ran on the probed table. It also reports
 * the measured execution time and the raw JSON. planIndex parses the plan, and collectUsedIndexes
 * walks it recursively from the top node, passing table scope from parent to child and adding
 * names to one shared set. listIndexes reads the catalog separately and returns each index of a
 * table with its definition and key columns.
 */
package app.datasource

import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.index.PlanMethod
import com.altatix.datasource.index.ReviewIndex
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper
import java.sql.Connection

/**
 * PostgreSQL planner: `EXPLAIN (ANALYZE, BUFFERS, VERBOSE, FORMAT JSON)`.
 */
internal object PostgresExplainAnalyzePlan : EnginePlanner(PlanMethod("EXPLAIN ANALYZE", true)) {

  private val mapper = JsonMapper.builder().build()

  override fun planIndex(connection: Connection, probe: IndexProbe, candidates: Set<String>): IndexPlan =
    connection.createStatement().use { statement ->
      statement.execute("SET LOCAL statement_timeout = '10s'")
      // SET LOCAL scopes both timeouts to the current transaction, so they lapse at commit or
      // rollback.
      statement.execute("SET LOCAL lock_timeout = '1s'")
      statement.executeQuery("EXPLAIN (ANALYZE, BUFFERS, VERBOSE, FORMAT JSON) ${probe.query}").use { resultSet ->
        resultSet.next()
        val rawJson = resultSet.getString(1)
        // FORMAT JSON yields one row whose single column holds a JSON array with one plan object,
        // so first() picks that object.
        val root = mapper.readTree(rawJson).first()
        val used = mutableSetOf<String>()
        // The root starts out of scope, so only nodes on or under a node naming the probed schema
        // and table can contribute.
        collectUsedIndexes(probe, candidates, used, root.path("Plan"), matchedTableScope = false)
        // The set is a LinkedHashSet, so the list keeps first-found order in a depth-first walk,
        // with no duplicates.
        IndexPlan(root.path("Execution Time").asDouble(), used.toList(), rawJson)
      }
    }

  /**
   * Walks the plan tree and collects executed indexes on the probed table. Nodes without a
   * Relation Name inherit the table scope of their parent.
   */
  private fun collectUsedIndexes(
    probe: IndexProbe,
    candidates: Set<String>,
    used: MutableSet<String>,
    node: JsonNode,
    matchedTableScope: Boolean
  ) {
    // A node naming a relation decides scope itself, and both the table name and the schema name
    // must match.
    val inTargetTableScope = if (node.has("Relation Name")) {
      node.path("Relation Name").asString("") == probe.table &&
        node.path("Schema").asString("") == probe.schema
    } else {
      // A child node with an Index Name but no Relation Name counts only when an ancestor matched
      // the probed table.
      matchedTableScope
    }
    val name = node.path("Index Name").asString("")
    // Nodes that never ran report zero Actual Loops, and a missing value defaults to 0, so planned
    // but unexecuted index nodes are excluded.
    if (inTargetTableScope && name in candidates && node.path("Actual Loops").asLong(0) > 0) {
      used += name
    }

    // A leaf has no "Plans", so the missing node iterates as empty and the recursion stops.
    node.path("Plans").forEach { child ->
      collectUsedIndexes(probe, candidates, used, child, inTargetTableScope)
    }
  }

  /**
   * Key columns are given only for valid, non-partial btree indexes, limited to the first
   * indnkeyatts positions in key order, which leaves out INCLUDE columns; rows are sorted by index
   * name.
   */
  override fun listIndexes(dialect: SqlDialect, connection: Connection, schema: String, table: String): List<ReviewIndex> =
    connection.prepareStatement(
      """
      SELECT idx.relname, pg_catalog.pg_get_indexdef(i.indexrelid),
             CASE WHEN am.amname = 'btree' AND i.indisvalid AND i.indpred IS NULL THEN
               ARRAY(SELECT a.attname FROM unnest(i.indkey) WITH ORDINALITY AS k(attnum, pos)
                     LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = k.attnum
                     WHERE k.pos <= i.indnkeyatts ORDER BY k.pos)
             END
      FROM pg_catalog.pg_index i
      JOIN pg_catalog.pg_class idx ON idx.oid = i.indexrelid
      JOIN pg_catalog.pg_am am ON am.oid = idx.relam
      JOIN pg_catalog.pg_class t ON t.oid = i.indrelid
      JOIN pg_catalog.pg_namespace n ON n.oid = t.relnamespace
      WHERE n.nspname = ? AND t.relname = ?
      ORDER BY idx.relname
      """.trimIndent()
    ).use { st ->
      st.setString(1, schema)
      st.setString(2, table)
      st.executeQuery().use { rs ->
        buildList {
          while (rs.next()) {
            // NULL array (non-btree, invalid or partial index) gives no columns. Expression key
            // positions find no attribute and become empty entries.
            val columns = (rs.getArray(3)?.array as? Array<*>)?.map { (it as? String).orEmpty() } ?: emptyList()
            // Each entry carries the index name, its CREATE INDEX text and the key column list.
            add(ReviewIndex(rs.getString(1), rs.getString(2), columns))
          }
        }
      }
    }
}

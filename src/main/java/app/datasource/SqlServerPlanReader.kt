/*
 * Runs the probe query with STATISTICS XML on, so SQL Server sends the actual execution plan as an
 * extra result set after the query's own results. planIndex skips the first result set, reads the
 * plan XML from the next one, and hands it to parseShowPlan. parseShowPlan keeps a candidate index
 * only when its Object element names the probed schema, table and current database, and the RelOp
 * that owns it ran at least once. listIndexes groups catalog rows per index into key columns and a
 * readable column summary.
 */
package app.datasource

import com.altatix.datasource.index.IndexPlan
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.index.PlanMethod
import com.altatix.datasource.index.ReviewIndex
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import java.sql.Connection
import java.sql.SQLException
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

/**
 * SQL Server planner: actual execution plan through `SET STATISTICS XML ON`.
 */
internal object SqlServerPlanReader : EnginePlanner(PlanMethod("STATISTICS XML", true)) {

  override fun planIndex(connection: Connection, probe: IndexProbe, candidates: Set<String>): IndexPlan =
    connection.createStatement().use { statement ->
      statement.queryTimeout = 10
      // The lock timeout is in milliseconds, so a blocked probe fails after one second.
      statement.execute("SET LOCK_TIMEOUT 1000")
      statement.execute("SET STATISTICS XML ON")
      // execute returns true when the first result is a result set; update counts from the query
      // also pass through this loop.
      var hasResultSet = statement.execute(probe.query)
      var completedResultSets = 0
      // The JDBC end of results is no result set together with an update count of -1.
      while (hasResultSet || statement.updateCount != -1) {
        if (hasResultSet) {
          // The postfix increment skips the first result set, which holds the query's own rows.
          // For example, rows and then plan gives 0 (skipped) and then 1 (read); update counts
          // never advance the counter.
          if (completedResultSets++ > 0) {
            statement.resultSet.use { stats ->
              if (stats.next()) {
                val xml = stats.getString(1)
                // Returning here still closes the result set and the statement through the
                // enclosing use blocks.
                return parseShowPlan(xml, connection.catalog, probe, candidates)
              }
            }
          }
        }
        hasResultSet = statement.moreResults
      }
      // This is reached when no result set after the first had a row.
      throw SQLException("SQL Server returned no actual execution plan. Check SHOWPLAN permission.")
    }

  fun parseShowPlan(showPlanXml: String, database: String, probe: IndexProbe, candidates: Set<String>): IndexPlan {
    // The factory must be namespace-aware because findElements matches on namespace and local
    // name.
    val factory = DocumentBuilderFactory.newNSInstance()
    // Any DOCTYPE is rejected and no external DTD or schema is fetched while parsing.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
    val document = factory.newDocumentBuilder().parse(InputSource(StringReader(showPlanXml)))
    // Only a document whose root is ShowPlanXML in the showplan namespace is accepted.
    if (document.documentElement.namespaceURI != "http://schemas.microsoft.com/sqlserver/2004/07/showplan" ||
        document.documentElement.localName != "ShowPlanXML"
    ) {
      throw SQLException("Expected a SQL Server ShowPlanXML document.")
    }

    val used = findElements(document.documentElement, "Object").mapNotNull { obj ->
      val index = obj.getAttributeUnquoted("Index")
        .takeIf { it in candidates }
        ?.takeIf {
          obj.getAttributeUnquoted("Schema") == probe.schema &&
            obj.getAttributeUnquoted("Table") == probe.table &&
            obj.getAttributeUnquoted("Database") == database
        }
        ?: return@mapNotNull null
      // The Object must sit two levels under a RelOp, with an operator element in between; any
      // other placement is skipped.
      val relOp = obj.parentNode.parentNode as? Element ?: return@mapNotNull null
      if (relOp.localName != "RelOp") return@mapNotNull null
      // The descendant search also finds counters of nested operators, so only counters whose
      // grandparent is this RelOp count. One thread with ActualExecutions above 0 is enough, and a
      // missing attribute parses as 0.
      if (findElements(relOp, "RunTimeCountersPerThread").any { counters ->
          counters.parentNode.parentNode == relOp &&
            (counters.getAttribute("ActualExecutions").toLongOrNull() ?: 0L) > 0L
        }) index else null
    }.distinct()
    // The first QueryTimeStats element gives ElapsedTime; the result is null when it is absent or
    // not a number.
    val executionMs = findElements(document.documentElement, "QueryTimeStats")
      .firstOrNull()
      ?.getAttribute("ElapsedTime")
      ?.toDoubleOrNull()
    return IndexPlan(executionMs, used, showPlanXml)
  }

  override fun listIndexes(dialect: SqlDialect, connection: Connection, schema: String, table: String): List<ReviewIndex> =
    connection.prepareStatement(
      """
      SELECT i.name, col.name, ic.is_included_column, i.has_filter, i.is_disabled, i.type
      FROM sys.tables t JOIN sys.schemas s ON s.schema_id=t.schema_id
      JOIN sys.indexes i ON i.object_id=t.object_id
      JOIN sys.index_columns ic ON ic.object_id=t.object_id AND ic.index_id=i.index_id
      JOIN sys.columns col ON col.object_id=t.object_id AND col.column_id=ic.column_id
      WHERE s.name=? AND t.name=? AND i.is_hypothetical=0 AND i.name IS NOT NULL
      ORDER BY i.name, ic.key_ordinal
      """.trimIndent()
    ).use { st ->
      st.setString(1, schema)
      st.setString(2, table)
      st.executeQuery().use { rs ->
        val keys = linkedMapOf<String, MutableList<String>>()
        val parts = linkedMapOf<String, MutableList<String>>()
        while (rs.next()) {
          val name = rs.getString(1)
          val column = rs.getString(2)
          val include = rs.getBoolean(3)
          // Key columns only for enabled, unfiltered clustered/nonclustered indexes.
          keys.getOrPut(name) { mutableListOf() }.takeIf {
            !include && !rs.getBoolean(4) && !rs.getBoolean(5) && rs.getInt(6) in 1..2
          }?.add(column)
          // Every column goes into the summary whether or not it is a key, and included columns
          // get an INCLUDE prefix.
          parts.getOrPut(name) { mutableListOf() }
            .add(if (include) "INCLUDE $column" else column)
        }
        // For example, index IX with key columns A and B becomes ReviewIndex(IX, "IX: A, B", [A,
        // B]); both maps hold the same names, so getValue always finds one.
        keys.map { (name, columns) -> ReviewIndex(name, "$name: ${parts.getValue(name).joinToString()}", columns) }
      }
    }

  /**
   * The search covers all descendants, in document order, and not only direct children.
   */
  private fun findElements(element: Element, localName: String): List<Element> {
    val nodes = element.getElementsByTagNameNS("http://schemas.microsoft.com/sqlserver/2004/07/showplan", localName)
    return (0 until nodes.length).map { nodes.item(it) as Element }
  }

  /**
   * Removes one pair of surrounding brackets and unescapes doubled closing brackets, so "[a]]b]"
   * becomes "a]b".
   */
  private fun Element.getAttributeUnquoted(name: String) =
    getAttribute(name).removeSurrounding("[", "]").replace("]]", "]")
}

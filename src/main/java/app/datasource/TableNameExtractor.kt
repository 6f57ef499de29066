/*
 * Parses the probe query with JSqlParser and records, for each label, whether each of its table
 * references is the probed table. Only labels whose references are all the probed table are kept,
 * and a parse failure gives an empty set.
 */
package app.datasource

import com.altatix.datasource.index.IndexProbe
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.schema.Table
import net.sf.jsqlparser.util.TablesNamesFinder

// Returns the names (or aliases) under which the query refers only to the probed table.
fun referencedTables(probe: IndexProbe, catalog: String?, useAlias: Boolean = true): Set<String> {
    val probedByLabel = mutableMapOf<String, MutableSet<Boolean>>()
    val finder = object : TablesNamesFinder<Void>() {
        override fun extractTableName(tableRef: Table): String {
            val name = tableRef.unquotedName
            val label = if (useAlias) tableRef.alias?.unquotedName ?: name else name
            // An unqualified table falls back to the connection catalog, and a database-qualified
            // reference never counts as probed.
            val probed = name == probe.table && (tableRef.unquotedSchemaName ?: catalog) == probe.schema && tableRef.unquotedDatabaseName.isNullOrEmpty()
            probedByLabel.getOrPut(label) { mutableSetOf() } += probed
            return super.extractTableName(tableRef)
        }
    }
    return runCatching {
        finder.getTables(CCJSqlParserUtil.parse(probe.query))
        // A label shared by the probed table and another table maps to {true, false} and is
        // dropped.
        probedByLabel.filterValues { it == setOf(true) }.keys
    }.getOrDefault(emptySet())
}

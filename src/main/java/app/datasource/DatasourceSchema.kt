/*
 * Registers the connections table under schema name "datasource", version 3.
 */
package app.datasource

import com.altatix.sqlite.SqliteDatabase

object DatasourceSchema {
    val schema = SqliteDatabase.Schema(
        version = 3,
        tables = listOf(
            ConnectionsTable,
        ),
        name = "datasource",
    )
}

/*
 * Reads one column of each result row as a string, in result order; the statement and the result
 * set are both closed afterwards, even when reading fails.
 */
package app.datasource

import java.sql.Connection

/** The given column of every row that [sql] returns, read with a ten-second query timeout. */
fun queryStrings(connection: Connection, sql: String, column: Int = 1): List<String> =
    connection.createStatement().use { stmt ->
        stmt.queryTimeout = 10
        stmt.executeQuery(sql).use { rs ->
            buildList {
                while (rs.next()) {
                    add(rs.getString(column))
                }
            }
        }
    }

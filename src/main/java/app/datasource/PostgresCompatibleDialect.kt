/*
 * Presents CockroachDB through the PostgreSQL engine. It copies the parent's engine info with
 * CockroachDB's id, title, versions, port 26257 and form placeholders, plans with
 * ExplainAnalyzeMethod, and reports that no database name is required.
 */
package app.datasource

import com.altatix.datasource.engine.DatabaseEngine
import java.sql.Connection

internal class PostgresCompatibleDialect(
    driverProvider: DriverProvider = DriverProvider.default,
) : PostgresEngine(driverProvider = driverProvider) {

    override val engineInfo = super.engineInfo.copy(
        id = DatabaseEngine.COCKROACHDB,
        title = "CockroachDB",
        serverVersions = "23.1 and later",
        defaultPort = 26257,
        fields = super.engineInfo.fields.map { field ->
            when (field.id) {
                "port" -> field.copy(placeholder = "26257")
                "user" -> field.copy(placeholder = "root")
                "database" -> field.copy(placeholder = "defaultdb")
                else -> field
            }
        },
    )

    override fun createPlanner(connection: Connection): EnginePlanner = ExplainAnalyzeMethod

    override val requiresDatabase: Boolean
        get() = false
}

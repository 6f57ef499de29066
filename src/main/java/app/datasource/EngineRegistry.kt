package app.datasource

import com.altatix.datasource.engine.DatabaseEngine
import java.nio.file.Path

/**
 * Routes each [DatabaseEngine] to the connection builder that serves it.
 */
class EngineRegistry (
    driverProvider: DriverProvider = DriverProvider.default,
    embeddedRoot: Path? = null,
    val engines: List<ConnectionBuilder> = listOf(
        PostgresEngine(driverProvider = driverProvider),
        MySqlDialect(driverProvider = driverProvider),
        SqliteDialect(),
        MariaDbEngine(driverProvider = driverProvider),
        SqlServerDialect(driverProvider = driverProvider),
        PostgresCompatibleDialect(driverProvider = driverProvider),
        ClickHouseDialect(driverProvider = driverProvider),
        RedisEngine(),
        DuckDbEngine(driverProvider = driverProvider, extensionDir = embeddedRoot),
        RedshiftEngine(driverProvider = driverProvider),
        SnowflakeDialect(driverProvider = driverProvider),
        BigQueryEngine(driverProvider = driverProvider),
        OracleEngine(driverProvider = driverProvider),
        TrinoEngine(driverProvider = driverProvider),
    ),
) {
    /** Returns the builder that serves [engine]; throws when none exists. */
    fun findEngine(engine: DatabaseEngine): ConnectionBuilder =
        engines.first { builder -> builder.engineInfo.id == engine }
}

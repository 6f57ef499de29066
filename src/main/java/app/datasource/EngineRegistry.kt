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
        PostgresEngine(opener = driverProvider),
        MySqlDialect(connectionFactory = driverProvider),
        SqliteDialect(),
        MariaDbEngine(driverProvider = driverProvider),
        SqlServerDialect(connectionFactory = driverProvider),
        PostgresCompatibleDialect(connector = driverProvider),
        ClickHouseDialect(connector = driverProvider),
        RedisEngine(),
        DuckDbEngine(provider = driverProvider, extensionDir = embeddedRoot),
        RedshiftEngine(connectionFactory = driverProvider),
        SnowflakeDialect(connector = driverProvider),
        BigQueryEngine(factory = driverProvider),
        OracleEngine(connector = driverProvider),
        TrinoEngine(source = driverProvider),
    ),
) {
    /** Returns the builder that serves [engine]; throws when none exists. */
    fun findEngine(engine: DatabaseEngine): ConnectionBuilder =
        engines.first { builder -> builder.engineInfo.id == engine }
}

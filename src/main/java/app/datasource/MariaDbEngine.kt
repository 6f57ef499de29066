/*
 * MariaDbEngine reuses the MySQL dialect, replacing only the query planner and the engine identity
 * shown to the UI.
 */
package app.datasource

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineInfo
import java.sql.Connection

/**
 * MariaDB: the MySQL dialect with MariaDB's own engine identity.
 */
class MariaDbEngine(
  driverProvider: DriverProvider = DriverProvider.default,
) : MySqlDialect(driverProvider = driverProvider) {

  /**
   * The connection is ignored; every connection gets the same AnalyzeJsonMethod planner.
   */
  override fun createPlanner(connection: Connection): EnginePlanner = AnalyzeJsonMethod

  /**
   * The copy keeps the parent's fields and tunings, changing only the id, title and server
   * versions.
   */
  override val engineInfo: EngineInfo = super.engineInfo.copy(
    id = DatabaseEngine.MARIADB,
    title = "MariaDB",
    serverVersions = "10.6 and later",
  )
}

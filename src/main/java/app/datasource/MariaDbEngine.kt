package app.datasource

import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.EngineInfo
import java.sql.Connection

/**
 * MariaDB: the MySQL dialect with MariaDB's own engine identity.
 */
class MariaDbEngine(
  driverProvider: DriverProvider = DriverProvider.getInstance(),
) : MySqlDialect(driverProvider = driverProvider) {

  override fun createSession(connection: Connection): IndexPlanner2 = AnalyzeJsonMethod

  /**
   * Built once at construction from the MySQL info; only engine, label and versions differ, and
   * every other field is inherited.
   */
  private val engineInfo: EngineInfo = super.buildEngineInfo().copy(
    engine = DatabaseEngine.MARIADB,
    label = "MariaDB",
    versions = "10.6 and later",
  )

  override fun buildEngineInfo(): EngineInfo = engineInfo
}

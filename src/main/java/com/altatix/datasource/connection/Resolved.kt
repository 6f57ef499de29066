package com.altatix.datasource.connection

import app.datasource.ConnectionBuilder
import app.datasource.SqlDialect
import app.datasource.asDialect
import com.altatix.datasource.engine.ConnectionTarget

/**
 * A [ConnectionProfile] together with its [ConnectionTarget] and driver [adapter].
 */
data class Resolved(
  val profile: ConnectionProfile,
  val target: ConnectionTarget,
  val adapter: ConnectionBuilder,
) {
  /** The SQL convention for this connection; see [asDialect]. */
  val sql: SqlDialect get() = adapter.asDialect()
}

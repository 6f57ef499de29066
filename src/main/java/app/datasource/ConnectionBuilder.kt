package app.datasource

import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.engine.EngineInfo

/**
 * Builds the connection material for one engine.
 */
interface ConnectionBuilder {

  /** The connection fields and tunings that describe this engine to the UI. */
  val engineInfo: EngineInfo

  /**
   * Builds the profile that describes the connection.
   */
  fun buildProfile(
    engineId: String,
    label: String,
    request: ConnectionRequest,
    connectTimeout: Long,
    readTimeout: Long,
  ): ConnectionProfile

  /**
   * Builds the connection URL for [request].
   */
  fun buildUrl(request: ConnectionRequest): String
}

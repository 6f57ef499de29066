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
    id: String,
    name: String,
    request: ConnectionRequest,
    createdAt: Long,
    updatedAt: Long,
  ): ConnectionProfile

  /**
   * The name a connection gets when [request] gives none, such as "shop @ localhost".
   */
  fun buildLabel(request: ConnectionRequest): String
}

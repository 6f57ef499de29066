package app.datasource

import com.altatix.datasource.connection.ConnectionCheck
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionView
import com.altatix.datasource.connection.OwnerOnlyFileVault
import com.altatix.datasource.connection.Resolved
import com.altatix.datasource.discover.DataSourceFinder
import com.altatix.datasource.discover.FoundSource
import java.nio.file.Path
import java.sql.Connection

/**
 * The saved connections: their profiles in [profiles], remembered passwords in [vault], the
 * engines that build and open them, the tunnels they dial through, and the sources the open
 * [folder] points to.
 */
class ConnectionManager internal constructor(
    private val profiles: ProfileStore,
    private val vault: OwnerOnlyFileVault,
    private val engines: EngineRegistry,
    private val tunnels: TunnelManager,
    private val finder: DataSourceFinder,
    private val folder: Path?,
    /** The driver provider the engines connect through. */
    val driverCatalog: DriverProvider,
) {
    /** Tells [listener] the id of each connection that is updated or deleted. */
    fun addListener(listener: (String) -> Unit) {
        TODO()
    }

    /** Every saved profile. */
    fun loadProfiles(): List<ConnectionProfile> = TODO()

    /** Every saved connection with its handle and live state. */
    suspend fun listConnections(): List<ConnectionView> = TODO()

    /** The databases the open folder points to. */
    suspend fun findSources(): List<FoundSource> = TODO()

    /** The saved connection [id] with its password, tunnel and file resolved, ready to open. */
    suspend fun resolveConnection(id: String): Resolved = TODO()

    /** Runs [block] on a read-only connection to [resolved], then rolls back and closes it. */
    suspend fun <T> withConnection(resolved: Resolved, block: (Connection) -> T): T = TODO()

    /** Connects to the requested database without saving it and reports what answered. */
    suspend fun checkConnection(request: ConnectionCheckRequest): ConnectionCheck = TODO()

    /** Marks connection [id] connected. */
    fun markConnected(id: String) {
        TODO()
    }

    /** Marks [profile] failed or waiting on its password, and gives the error to throw. */
    fun toFailure(profile: ConnectionProfile, error: Throwable): EngineException = TODO()
}

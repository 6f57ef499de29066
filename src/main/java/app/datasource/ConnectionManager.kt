/*
 * Manages saved database connections: a ProfileStore holds their profiles, the vault holds
 * remembered passwords, and in-memory maps hold run-only passwords and each connection's last live
 * state. Every open goes through resolve, which dials the profile's tunnel first and pairs the
 * profile it returns with a target (password and local file) and its engine; withConnection,
 * unlock and check then open a SQL or Redis connection limited to ten seconds. Connection errors
 * are classified into stages, recorded as state by toFailure and turned into EngineExceptions with
 * HTTP statuses. Updates and deletes drop live state, close tunnels and notify listeners.
 */
package app.datasource

import com.altatix.datasource.browse.ObjectTree
import com.altatix.datasource.browse.SchemaObjects
import com.altatix.datasource.browse.TableDetail
import com.altatix.datasource.connection.ConnectionCheck
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.connection.ConnectionState
import com.altatix.datasource.connection.ConnectionView
import com.altatix.datasource.connection.OwnerOnlyFileVault
import com.altatix.datasource.connection.Resolved
import com.altatix.datasource.connection.UnlockRequest
import com.altatix.datasource.discover.DataSourceFinder
import com.altatix.datasource.discover.FoundSource
import com.altatix.datasource.engine.ConnectionTarget
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls
import java.nio.file.Path
import java.sql.Connection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    val driverProvider: DriverProvider,
) {
    /**
     * Listeners are called in the order added, on the thread running the update or delete.
     */
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    /** Passwords given without `remember`: kept for this run only, by connection id. */
    private val runPasswords = ConcurrentHashMap<String, String>()

    /** The live state of each connection that has been tried, with its problem. */
    private val states = ConcurrentHashMap<String, Pair<ConnectionState, String?>>()

    /** Tells [listener] the id of each connection that is updated or deleted. */
    fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    /** Validates [request] through its engine and saves it, keeping its password as asked. */
    suspend fun saveConnection(request: ConnectionRequest): ConnectionView {
        // A new profile's created and updated times are the same moment.
        val now = System.currentTimeMillis()
        // buildProfile validates first, so a refused request throws before anything is saved.
        val profile = buildProfile(UUID.randomUUID().toString(), request, now, now)
        // The password is found before saving, so a failing lookup of a found source saves nothing
        // either.
        val password = givenPassword(request)
        profiles.saveProfile(profile)
        password?.let { keepPassword(profile, it, request.remember) }
        return viewOf(profile)
    }

    /** Replaces connection [id]'s settings; a password left out keeps the one it has. */
    suspend fun updateConnection(id: String, request: ConnectionRequest): ConnectionView {
        // Reading the old profile keeps its creation time and gives a 404 for an unknown id.
        val old = findProfile(id)
        val profile = buildProfile(id, request, old.createdAt, System.currentTimeMillis())
        // A false from the store, meaning the row is gone by now, is also a 404.
        if (!profiles.updateProfile(profile)) notFound(id)
        // A blank or absent password leaves the kept one untouched; a given one is stored again as
        // remember says.
        givenPassword(request)?.let { keepPassword(profile, it, request.remember) }
        // Runs after the save so that tunnels dialled with the old settings close and listeners
        // drop their runs for this id.
        forgetLive(id)
        return viewOf(profile)
    }

    /** Deletes connection [id] with its kept password. */
    suspend fun deleteConnection(id: String) {
        // The profile goes first, so an unknown id throws before any password is touched.
        if (!profiles.deleteProfile(id)) notFound(id)
        // Only the vault entry under the connection's own id is forgotten; an entry under a
        // passwordFrom key is left in the vault.
        vault.forget(id)
        runPasswords.remove(id)
        forgetLive(id)
    }

    /** Tries connection [id] with the given password, and keeps it once it connects. */
    suspend fun unlockConnection(id: String, request: UnlockRequest): ConnectionView {
        val profile = findProfile(id)
        // The tunnel is dialled with the offered password before any connect attempt.
        val resolved = resolve(profile, request.password)
        withContext(Dispatchers.IO) {
            try {
                // Redis is connected through its own connector; every other engine opens a SQL
                // connection, and either is closed at once, since it only proves the sign-in.
                if (profile.engine == DatabaseEngine.REDIS) {
                    RedisConnector.connect(resolved.target, TIMEOUT_SECONDS).close()
                } else {
                    resolved.sql.openConnection(resolved.target, false, TIMEOUT_SECONDS).close()
                }
            } catch (e: Exception) {
                // Cancellation passes through untouched so it is not recorded as a connection
                // failure.
                if (e is CancellationException) throw e
                // Records NEEDS_PASSWORD or FAILED and throws the matching EngineException.
                throw toFailure(profile, e)
            }
        }
        // Reached only after a successful connect, so a refused password is never kept.
        keepPassword(profile, request.password, request.remember)
        markConnected(id)
        return viewOf(profile)
    }

    /** Connection [id]'s schemas and their tables, the session's schema marked. */
    suspend fun loadTree(id: String): ObjectTree {
        val resolved = resolveConnection(id)
        val dialect = resolved.sql
        return withConnection(resolved) { connection ->
            val current = dialect.getCurrentSchema(connection)
            ObjectTree(
                connection = id,
                engine = resolved.profile.engine,
                server = dialect.describeVersion(connection),
                schemas = dialect.listSchemas(connection).map { schema ->
                    SchemaObjects(schema, schema == current, dialect.listTables(connection, schema))
                },
            )
        }
    }

    /** One table's columns, indexes, foreign keys both ways, row estimate and preview query. */
    suspend fun loadTable(id: String, schema: String, table: String): TableDetail {
        val resolved = resolveConnection(id)
        val dialect = resolved.sql
        return withConnection(resolved) { connection ->
            val columns = dialect.listColumns(connection, schema, table)
            // A table with no columns is treated as missing and answered with a 404.
            if (columns.isEmpty()) {
                throw EngineException(404, "DATABASE_NOT_FOUND", "There is no table $schema.$table in ${resolved.profile.name}.")
            }
            // The first list holds this table's outgoing keys, the second the keys of other tables
            // pointing at it.
            val (references, referencedBy) = dialect.listForeignKeys(connection, schema, table)
            TableDetail(
                schema = schema,
                name = table,
                columns = columns,
                preview = dialect.buildSampleQuery(schema, table),
                indexes = dialect.listIndexes(connection, schema, table),
                references = references,
                referencedBy = referencedBy,
                rows = dialect.getRowCount(connection, schema, table),
            )
        }
    }

    /** Every saved profile. */
    fun loadProfiles(): List<ConnectionProfile> = profiles.listProfiles()

    /** Every saved connection with its handle and live state. */
    suspend fun listConnections(): List<ConnectionView> {
        val all = loadProfiles()
        // Handles are assigned once over all profiles and passed in, so the views do not each
        // reload every profile.
        val handles = ConnectionNames.assignNames(all)
        return all.map { viewOf(it, handles.getValue(it.id)) }
    }

    /** The databases the open folder points to, each with the saved connection that holds it. */
    suspend fun findSources(): List<FoundSource> {
        val saved = loadProfiles()
        // Each found source is matched to the first saved profile with the same engine, host
        // (ignoring case), port, database and user, and that profile's name goes into `saved`;
        // with no match it is null.
        return withContext(Dispatchers.IO) { finder.findAll() }.map { found ->
            val source = found.source
            val holder = saved.firstOrNull {
                it.engine == source.engine && it.host.equals(source.host, ignoreCase = true) &&
                    it.port == source.port && it.database == source.database && it.user == source.user
            }
            source.copy(saved = holder?.name)
        }
    }

    /** The saved connection [id] with its password, tunnel and file resolved, ready to open. */
    suspend fun resolveConnection(id: String): Resolved {
        val profile = findProfile(id)
        // A password given for this run wins over the vault's.
        return resolve(profile, keptPassword(profile))
    }

    /** Runs [block] on a read-only connection to [resolved], then rolls back and closes it. */
    suspend fun <T> withConnection(resolved: Resolved, block: (Connection) -> T): T {
        val dialect = resolved.sql
        return withContext(Dispatchers.IO) {
            val connection = try {
                // An open failure is recorded by toFailure and thrown as its EngineException.
                dialect.openConnection(resolved.target, false, TIMEOUT_SECONDS)
            } catch (e: Exception) {
                throw toFailure(resolved.profile, e)
            }
            // Marked connected as soon as the open succeeds, so an error thrown by block still
            // leaves the state CONNECTED.
            markConnected(resolved.profile.id)
            try {
                block(connection)
            } finally {
                // Rollback and close each run in runCatching, so a failure in either cannot
                // replace block's result or exception.
                runCatching { connection.rollback() }
                runCatching { connection.close() }
            }
        }
    }

    /** Connects to the requested database without saving it and reports what answered. */
    suspend fun checkConnection(request: ConnectionCheckRequest): ConnectionCheck {
        val now = System.currentTimeMillis()
        // A fresh id, so the check's tunnel is its own and closing it leaves a saved one open.
        val profile = buildProfile("check-${UUID.randomUUID()}", request.connection, now, now)
        // The engine supplies the capabilities reported on success and the driver id reported when
        // the driver is missing.
        val builder = engines.findEngine(profile.engine)
        // Order: the typed or found password, then the vault entry named by passwordFrom, then the
        // password kept for the saved connection request.id.
        val password = givenPassword(request.connection)
            ?: request.connection.passwordFrom?.let { vault.fetch(it.key) }
            ?: request.id?.let { id -> profiles.findById(id)?.let { keptPassword(it) } }
        val started = System.nanoTime()
        // Elapsed time counts from before resolve, so tunnel setup is included: 1,500,000,000 ns
        // reads as 1500 ms.
        fun millis() = (System.nanoTime() - started) / 1_000_000
        return try {
            val resolved = resolve(profile, password)
            withContext(Dispatchers.IO) {
                if (profile.engine == DatabaseEngine.REDIS) {
                    // The version is the value of the "redis_version:" line of the server INFO
                    // section; without it the server reads just "Redis".
                    RedisConnector.connect(resolved.target, TIMEOUT_SECONDS).use { jedis ->
                        val version = jedis.info("server").lineSequence()
                            .firstOrNull { it.startsWith("redis_version:") }?.substringAfter(':')?.trim()
                        // A failed ACL WHOAMI gives a null user instead of failing the check.
                        val user = runCatching { jedis.aclWhoAmI() }.getOrNull()
                        val server = "Redis ${version.orEmpty()}".trim()
                        ConnectionCheck(
                            ok = true, message = "Connected to $server.", server = server,
                            encrypted = profile.tls != Tls.DISABLE, user = user,
                            capabilities = builder.engineInfo.capabilities, millis = millis(),
                        )
                    }
                } else {
                    val dialect = resolved.sql
                    dialect.openConnection(resolved.target, false, TIMEOUT_SECONDS).use { connection ->
                        val server = dialect.describeVersion(connection)
                        val encrypted = dialect.isEncrypted(connection)
                        // An empty user name is reported as null.
                        val user = runCatching { connection.metaData.userName }.getOrNull()?.takeIf { it.isNotEmpty() }
                        // Rolls back before `use` closes the connection.
                        runCatching { connection.rollback() }
                        ConnectionCheck(
                            ok = true, message = "Connected to $server.", server = server,
                            encrypted = encrypted, user = user,
                            capabilities = builder.engineInfo.capabilities, millis = millis(),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation passes through instead of becoming a failed check.
            if (e is CancellationException) throw e
            // Only the "driver" stage also reports the engine's driver id as missing.
            val (stage, message) = ConnectionErrorClassifier.classify(profile.engine, e)
            ConnectionCheck(
                ok = false,
                message = message.orEmpty(),
                stage = stage,
                millis = millis(),
                missing = if (stage == "driver") builder.engineInfo.driver?.id else null,
            )
        } finally {
            // The check's own tunnels close whether it succeeded or failed, and only when the
            // profile dials through one.
            if (profile.via != null) tunnels.closeSessions(profile.id)
        }
    }

    /** Marks connection [id] connected. */
    fun markConnected(id: String) {
        states[id] = ConnectionState.CONNECTED to null
    }

    /** Marks [profile] failed or waiting on its password, and gives the error to throw. */
    fun toFailure(profile: ConnectionProfile, error: Throwable): EngineException {
        // The "login" stage means the password was refused; every other stage marks the connection
        // failed, and the message is kept as its problem.
        val (stage, message) = ConnectionErrorClassifier.classify(profile.engine, error)
        val needsPassword = stage == "login"
        states[profile.id] = (if (needsPassword) ConnectionState.NEEDS_PASSWORD else ConnectionState.FAILED) to message
        // An EngineException is returned unchanged, keeping its status and code, after the state
        // has still been recorded.
        if (error is EngineException) return error
        return if (needsPassword) {
            // A refused sign-in is a 401; anything else is a 502 naming the stage.
            EngineException(401, "DATABASE_LOGIN", "${profile.name} refused the sign-in: $message")
        } else {
            EngineException(502, "DATABASE_CONNECT", "${profile.name} could not be reached ($stage): $message")
        }
    }

    /** The profile [request]'s engine builds; its refusals are 400s. */
    private fun buildProfile(id: String, request: ConnectionRequest, createdAt: Long, updatedAt: Long): ConnectionProfile {
        // The engine id is trimmed; an unknown one fails with the list of valid ids.
        val engine = DatabaseEngine.fromId(request.engine.trim())
            ?: ConnectionValidator.fail("The engine is one of ${DatabaseEngine.entries.joinToString { it.id }}.")
        val builder = engines.findEngine(engine)
        // A blank name falls back to the label the engine builds from the request.
        val name = request.name.trim().ifEmpty { builder.buildLabel(request) }
        // passwordFrom and via are copied from the request onto whatever profile the engine
        // builds.
        return builder.buildProfile(id, name, request, createdAt, updatedAt)
            .copy(passwordFrom = request.passwordFrom, via = request.via)
    }

    /** The password typed in [request], or the one found with its source. */
    private suspend fun givenPassword(request: ConnectionRequest): String? =
        request.password?.takeIf { it.isNotEmpty() }
            ?: request.found?.let { id ->
                withContext(Dispatchers.IO) { finder.findAll() }.firstOrNull { it.source.id == id }?.password
            }

    /** Keeps [password] in the vault key the profile reads (its `passwordFrom`, else its id), or for this run. */
    private suspend fun keepPassword(profile: ConnectionProfile, password: String, remember: Boolean) {
        // Remembering stores under the passwordFrom key when set, else under the id, and drops any
        // run-only copy; not remembering keeps a run copy and forgets the vault entry under the
        // id.
        if (remember) {
            vault.store(profile.passwordFrom?.key ?: profile.id, password)
            runPasswords.remove(profile.id)
        } else {
            runPasswords[profile.id] = password
            vault.forget(profile.id)
        }
    }

    /** The password kept for this run, else the one in the vault key the profile names. */
    private suspend fun keptPassword(profile: ConnectionProfile): String? =
        runPasswords[profile.id] ?: vault.fetch(profile.passwordFrom?.key ?: profile.id)

    private suspend fun resolve(profile: ConnectionProfile, password: String?): Resolved {
        val dialled = try {
            // The tunnel opens before anything else; for a profile without one, the profile passed
            // on is whatever openTunnel returns.
            tunnels.openTunnel(profile)
        } catch (e: TunnelException) {
            // The tunnel failure is recorded as state, but the original TunnelException is
            // rethrown so it is answered as a 502 DATABASE_TUNNEL error.
            toFailure(profile, e)
            throw e
        }
        // The target is built from the profile the tunnel returns, not from the saved one.
        return Resolved(dialled, ConnectionTarget(dialled, password, fileOf(dialled)), engines.findEngine(profile.engine))
    }

    /** A SQLite or DuckDB file, relative ones against the open folder; none for an in-memory DuckDB. */
    private fun fileOf(profile: ConnectionProfile): Path? {
        if (profile.engine != DatabaseEngine.SQLITE && profile.engine != DatabaseEngine.DUCKDB) return null
        // An empty database name means no file, which DuckDB treats as in-memory.
        if (profile.database.isEmpty()) return null
        val path = Path.of(profile.database)
        // With folder "/work", "data/app.db" becomes "/work/data/app.db"; an absolute path, or any
        // path when no folder is open, is used as given.
        return if (path.isAbsolute || folder == null) path else folder.resolve(path)
    }

    private suspend fun viewOf(
        profile: ConnectionProfile,
        handle: String = ConnectionNames.assignNames(loadProfiles()).getValue(profile.id),
    ): ConnectionView {
        // `remembered` counts only the vault, while the flag before it also counts a run-only
        // password.
        val remembered = vault.fetch(profile.passwordFrom?.key ?: profile.id) != null
        // A connection never tried since start reads IDLE with no problem.
        val (state, problem) = states[profile.id] ?: (ConnectionState.IDLE to null)
        return ConnectionView.fromProfile(profile, remembered || runPasswords.containsKey(profile.id), remembered, state, problem)
            .copy(handle = handle)
    }

    /** Drops what is live on connection [id]: its state, its tunnels, and the listeners' runs. */
    private fun forgetLive(id: String) {
        states.remove(id)
        tunnels.closeSessions(id)
        // Listeners run last, after the state and tunnels are gone.
        listeners.forEach { it(id) }
    }

    private fun findProfile(id: String): ConnectionProfile = profiles.findById(id) ?: notFound(id)

    private fun notFound(id: String): Nothing =
        throw EngineException(404, "DATABASE_NOT_FOUND", "There is no saved connection $id.")

    internal companion object {
        /** How long a connect may take, in seconds. */
        const val TIMEOUT_SECONDS = 10
    }
}

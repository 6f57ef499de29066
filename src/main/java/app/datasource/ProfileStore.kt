/*
 * Stores saved connection profiles in a SQLite table. Scalar fields go into their own columns, and
 * the secret reference, options map and tunnel are stored as JSON text. Each public method opens a
 * read or write on the shared database and hands off to a private helper that runs inside that
 * transaction. Every read path decodes rows through toProfileOrNull, which drops rows it cannot
 * map. Insert and update repeat the same column assignments and JSON encodings, so a mapping
 * change must be made in both.
 */
package app.datasource

import com.altatix.client.Json
import com.altatix.datasource.connection.ConnectionProfile
import com.altatix.datasource.engine.DatabaseEngine
import com.altatix.datasource.engine.Tls
import com.altatix.datasource.tunnel.Via
import com.altatix.secrets.SecretRef
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.Query
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Saved-connection CRUD over SQLite.
 */
internal class ProfileStore(private val database: SqliteDatabase) {
    /**
     * Rows are sorted by name, ascending. A row whose engine or TLS id is unknown is left out, so
     * the list can be shorter than the table.
     */
    fun listProfiles(): List<ConnectionProfile> = database.read { selectAllInTransaction() }

    /**
     * Returns null both when no row has this id and when the matching row fails to decode.
     */
    fun findById(id: String): ConnectionProfile? =
        database.read { findByIdInTransaction(id) }

    fun saveProfile(profile: ConnectionProfile) {
        // Inserts without first checking for an existing row; updateProfile is the path for
        // changing a stored profile.
        database.write { insertInTransaction(profile) }
    }

    /**
     * True only if a row with the profile's id was changed. False means the id isn't stored, and
     * nothing is inserted in that case.
     */
    fun updateProfile(profile: ConnectionProfile): Boolean =
        database.write { updateInTransaction(profile) }

    /**
     * True when a row was removed; an unknown id gives false instead of an error.
     */
    fun deleteProfile(id: String): Boolean =
        database.write { deleteInTransaction(id) }

    private fun JdbcTransaction.selectAllInTransaction(): List<ConnectionProfile> =
        ConnectionsTable.selectAll()
            .orderToProfileAsc()

    /**
     * Decoding runs while the query is iterated, so it happens inside the surrounding read
     * transaction.
     */
    private fun Query.orderToProfileAsc(): List<ConnectionProfile> =
        orderBy(ConnectionsTable.name to SortOrder.ASC)
            .mapNotNull { row -> row.toProfileOrNull() }

    /** First matching row that decodes; rows that fail to decode are skipped. */
    private fun JdbcTransaction.findByIdInTransaction(id: String): ConnectionProfile? =
        ConnectionsTable.selectAll().where { ConnectionsTable.id eq id }.firstNotNullOfOrNull { it.toProfileOrNull() }

    private fun JdbcTransaction.insertInTransaction(profile: ConnectionProfile) {
        ConnectionsTable.insert {
            it[id] = profile.id
            it[createdAt] = profile.createdAt
            it[name] = profile.name
            it[engine] = profile.engine.id
            it[host] = profile.host
            it[port] = profile.port
            it[databaseName] = profile.database
            it[userName] = profile.user
            it[tls] = profile.tls.id
            it[writes] = profile.writes
            it[updatedAt] = profile.updatedAt
            // A null reference is stored as SQL null rather than serialized, which keeps the null
            // check in the decoder meaningful.
            it[passwordFrom] = profile.passwordFrom?.let { ref -> Json.mapper.writeValueAsString(ref) }
            // The options map is serialized even when empty, so this column gets JSON object text
            // rather than null.
            it[optionsJson] = Json.mapper.writeValueAsString(profile.options)
            it[via] = profile.via?.let { tunnel -> Json.mapper.writeValueAsString(tunnel) }
        }
    }

    /** Rewrites every column except the id and creation time. */
    private fun JdbcTransaction.updateInTransaction(profile: ConnectionProfile): Boolean =
        ConnectionsTable.update({ ConnectionsTable.id eq profile.id }) {
            it[name] = profile.name
            it[engine] = profile.engine.id
            it[host] = profile.host
            it[port] = profile.port
            it[databaseName] = profile.database
            it[userName] = profile.user
            it[tls] = profile.tls.id
            it[writes] = profile.writes
            it[updatedAt] = profile.updatedAt
            it[passwordFrom] = profile.passwordFrom?.let { ref -> Json.mapper.writeValueAsString(ref) }
            it[optionsJson] = Json.mapper.writeValueAsString(profile.options)
            it[via] = profile.via?.let { tunnel -> Json.mapper.writeValueAsString(tunnel) }
        } > 0

    private fun JdbcTransaction.deleteInTransaction(id: String): Boolean =
        ConnectionsTable.deleteWhere { ConnectionsTable.id eq id } > 0

    /**
     * Decode one row. Returns `null` when the row's engine or TLS id isn't
     * recognized; unreadable JSON columns fall back to `null` or an empty map.
     */
    private fun ResultRow.toProfileOrNull(): ConnectionProfile? {
        // Engine and TLS ids are required. An unrecognized value makes the whole row undecodable,
        // and callers see it as a missing profile.
        val engine = DatabaseEngine.fromId(this[ConnectionsTable.engine]) ?: return null
        val tls = Tls.fromId(this[ConnectionsTable.tls]) ?: return null
        // A stored reference that fails to parse becomes null, so the profile loads as if it had
        // no password source.
        val passwordRef = this[ConnectionsTable.passwordFrom]?.let {
            runCatching { Json.mapper.readValue(it, SecretRef::class.java) }.getOrNull()
        }
        // Any read failure here yields an empty map, so bad options text does not cost the whole
        // row.
        val options = runCatching {
            Json.mapper.readValue(this[ConnectionsTable.optionsJson], Map::class.java) as Map<String, String>
        }.getOrDefault(emptyMap())
        // Same fallback as the password reference: unreadable tunnel JSON loads as no tunnel.
        val via = this[ConnectionsTable.via]?.let {
            runCatching { Json.mapper.readValue(it, Via::class.java) }.getOrNull()
        }
        return ConnectionProfile(
            id = this[ConnectionsTable.id],
            name = this[ConnectionsTable.name],
            engine = engine,
            host = this[ConnectionsTable.host],
            port = this[ConnectionsTable.port],
            database = this[ConnectionsTable.databaseName],
            user = this[ConnectionsTable.userName],
            tls = tls,
            writes = this[ConnectionsTable.writes],
            createdAt = this[ConnectionsTable.createdAt],
            updatedAt = this[ConnectionsTable.updatedAt],
            passwordFrom = passwordRef,
            options = options,
            via = via,
        )
    }
}

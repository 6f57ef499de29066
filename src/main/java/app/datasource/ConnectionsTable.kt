/*
 * Maps saved connections to the "connections" table with Exposed, one row per connection keyed by
 * a string id. The port may be null, and extra settings are kept as JSON text that defaults to
 * "{}".
 */
package app.datasource

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

object ConnectionsTable : Table("connections") {
    val id: Column<String> = varchar("id", 40)
    val name: Column<String> = varchar("name", 120)
    val engine: Column<String> = varchar("engine", 20)
    val host: Column<String> = varchar("host", 255)
    val port: Column<Int?> = integer("port").nullable()
    val databaseName: Column<String> = varchar("database_name", 1024)
    val userName: Column<String> = varchar("user_name", 255)
    val tls: Column<String> = varchar("tls", 20)
    val writes: Column<Boolean> = bool("writes")
    val passwordFrom: Column<String?> = text("password_from").nullable()
    val optionsJson: Column<String> = text("options").default("{}")
    val via: Column<String?> = text("via").nullable()
    val createdAt: Column<Long> = long("created_at")
    val updatedAt: Column<Long> = long("updated_at")

    /**
     * The id is the only key, so inserting a second row with an existing id fails.
     */
    override val primaryKey = PrimaryKey(id)
}

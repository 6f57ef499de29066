package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite database file in the app's data folder, named after its [Schema]. Opening it
 * creates the schema's tables that are not there yet.
 */
class SqliteDatabase(dataFolder: Path, schema: Schema) {
    /** The tables of database [name] at [version]. */
    class Schema(val version: Int, val tables: List<Table>, val name: String)

    private val database: Database

    init {
        Files.createDirectories(dataFolder)
        val file = dataFolder.resolve("${schema.name}.db")
        database = Database.connect("jdbc:sqlite:$file", driver = "org.sqlite.JDBC")
        write { SchemaUtils.create(*schema.tables.toTypedArray()) }
    }

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database) { block() }
}

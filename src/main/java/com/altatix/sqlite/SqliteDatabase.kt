package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite file at [path], read and written through Exposed (sqlite-jdbc underneath). Writes
 * are taken one at a time, so two writers never meet SQLite's busy lock; reads run alongside.
 */
class SqliteDatabase private constructor(val path: Path, private val database: Database) {
    /** The tables of a database file ([name]) at schema [version]. */
    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    private val writes = ReentrantLock()

    /** Runs [block] in a transaction that only reads (sqlite-jdbc cannot mark a pooled connection read-only). */
    fun <T> read(block: JdbcTransaction.() -> T): T =
        transaction(database, Connection.TRANSACTION_SERIALIZABLE, null) { block() }

    /** Runs [block] in a transaction that may write; it commits when [block] returns and rolls back when it throws. */
    fun <T> write(block: JdbcTransaction.() -> T): T =
        writes.withLock { transaction(database, Connection.TRANSACTION_SERIALIZABLE, null) { block() } }

    companion object {
        /**
         * Opens (or creates) the file at [path] and creates the [schema]'s tables that are not
         * there yet; the schema version is kept in SQLite's `user_version`. Foreign keys are
         * enforced.
         */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val database = Database.connect(
                url = "jdbc:sqlite:${path.toAbsolutePath()}",
                driver = "org.sqlite.JDBC",
                setupConnection = { connection ->
                    connection.createStatement().use {
                        it.execute("PRAGMA foreign_keys = ON")
                        it.execute("PRAGMA busy_timeout = 5000")
                    }
                },
            )
            return SqliteDatabase(path, database).also { db ->
                db.write {
                    SchemaUtils.create(*schema.tables.toTypedArray())
                    exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
                }
            }
        }
    }
}

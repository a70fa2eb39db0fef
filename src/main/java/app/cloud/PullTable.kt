/*
 * Maps the pulls table through Exposed, one row per pull run keyed by a text id, recording its
 * connection, provider, timing and state.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** A pull run and its state. */
object PullTable : Table("pulls") {
    val id = text("id")
    override val primaryKey = PrimaryKey(id)
    val connection = text("connection")
    val connectionName = text("connection_name")
    val provider = text("provider")
    val account = text("account").nullable()
    val startedAt = long("started_at")
    /**
     * Finished time is nullable, so a row can be stored without it.
     */
    val finishedAt = long("finished_at").nullable()
    val state = text("state")
    val days = integer("days")
    /**
     * Regions, calls and notes are plain text columns.
     */
    val regions = text("regions")
    val calls = text("calls")
    val notes = text("notes")
}

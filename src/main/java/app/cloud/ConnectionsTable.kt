/*
 * Declares the connections table for Exposed, keyed by id, and ConnectionStore maps each column to
 * and from a StoredConnection. List values live as JSON text in regions and access.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Saved cloud connections. Regions and access are stored as JSON; [access] is
 * null when there is no access list.
 */
object ConnectionsTable : Table("connections") {
    val id: Column<String> = text("id")
    val name: Column<String> = text("name")
    val provider: Column<String> = text("provider")
    val ref: Column<String> = text("ref")
    val kind: Column<String> = text("kind")
    val keysHint: Column<String?> = text("keys_hint").nullable()
    /**
     * Holds a required JSON string array.
     */
    val regions: Column<String> = text("regions")
    val scope: Column<String?> = text("scope").nullable()
    val root: Column<String?> = text("root").nullable()
    val account: Column<String?> = text("account").nullable()
    val accountName: Column<String?> = text("account_name").nullable()
    val principal: Column<String?> = text("principal").nullable()
    /**
     * Holds a JSON array of access entries.
     */
    val access: Column<String?> = text("access").nullable()
    /**
     * ConnectionStore sorts the connection list by this column, newest first.
     */
    val connectedAt: Column<Long> = long("connected_at")
    val checkedAt: Column<Long?> = long("checked_at").nullable()

    /**
     * Keying on id makes a second insert with the same id fail and limits a lookup by id to one
     * row.
     */
    override val primaryKey = PrimaryKey(id)
}

/*
 * Persists cloud connections and a capped activity log in SQLite through Exposed, with every
 * method running inside the database's read or write block. Connections are stored as one row per
 * record. toConnection parses their region and access lists back from the JSON text written on
 * save. Access checks later overwrite only the access JSON and check time. recordActivity appends
 * an activity row and, in the same write call, deletes rows ranked beyond maxRows by time.
 * listActivity reads activity newest first and never returns more than maxRows rows.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudAccessResponse
import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.cloud.store.StoredConnection
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Local persistence for cloud connections and their recent activity.
 */
class ConnectionStore(
    val database: SqliteDatabase,
    private val maxRows: Int = 2000,
) {
    /**
     * Returns every stored connection, most recently connected first, with each row decoded by
     * toConnection.
     */
    fun listConnections(): List<StoredConnection> = database.read {
        ConnectionsTable.selectAll().orderBy(ConnectionsTable.connectedAt, SortOrder.DESC).map { toConnection(it) }
    }

    /**
     * Looks up by the primary key, so at most one row can match, and returns null when the id is
     * unknown.
     */
    fun findConnection(id: String): StoredConnection? = database.read {
        ConnectionsTable.selectAll().where { ConnectionsTable.id eq id }.firstOrNull()?.let { toConnection(it) }
    }

    /**
     * This is a plain insert, not an upsert: id is the primary key, so saving a connection whose
     * id already exists is refused by the database instead of replacing the row.
     */
    fun saveConnection(connection: StoredConnection) {
        database.write {
            ConnectionsTable.insert {
                it[id] = connection.id
                it[name] = connection.name
                it[provider] = connection.provider
                it[ref] = connection.ref
                it[kind] = connection.kind
                it[keysHint] = connection.keysHint
                it[regions] = Json.write(connection.regions)
                it[scope] = connection.scope
                it[root] = connection.root
                it[account] = connection.account
                it[accountName] = connection.accountName
                it[principal] = connection.principal
                // An empty access list is written as SQL null rather than a JSON array.
                // toConnection turns null back into an empty list, so both forms read back the
                // same.
                it[access] = connection.access.takeIf { list -> list.isNotEmpty() }?.let { list -> Json.write(list) }
                it[connectedAt] = connection.connectedAt
                it[checkedAt] = connection.checkedAt
            }
        }
    }

    /**
     * Only the access JSON and checkedAt change, and other fields keep their values. If no row has
     * this id, nothing is updated and no error is raised. Unlike saveConnection, an empty list is
     * written as a JSON array here, which still reads back as empty.
     */
    fun updateAccess(id: String, access: List<CloudAccessResponse>, checkedAt: Long) {
        database.write {
            ConnectionsTable.update({ ConnectionsTable.id eq id }) {
                it[ConnectionsTable.access] = Json.write(access)
                it[ConnectionsTable.checkedAt] = checkedAt
            }
        }
    }

    /**
     * Deletes only the connection row; activity rows that carry this id as connectionId stay in
     * ActivityTable.
     */
    fun deleteConnection(id: String) {
        database.write {
            ConnectionsTable.deleteWhere { ConnectionsTable.id eq id }
        }
    }

    /**
     * The insert and the trim run inside one write call, so the row count is brought back to the
     * cap right after each new row.
     */
    fun recordActivity(response: CloudActivityResponse) {
        database.write {
            ActivityTable.insert {
                it[ActivityTable.id] = response.id
                it[connectionId] = response.connectionId
                it[provider] = response.provider
                it[operation] = response.operation
                it[region] = response.region
                it[at] = response.at
                it[tookMs] = response.tookMs
                it[outcome] = response.outcome
                it[detail] = response.detail
                it[askedBy] = response.askedBy
            }
            // Trim the oldest rows beyond the cap: fetch their ids, then delete them.
            val stale = ActivityTable.selectAll()
                .orderBy(ActivityTable.at, SortOrder.DESC)
                .limit(10_000)
                .offset(maxRows.toLong())
                .map { it[ActivityTable.id] }
            // With the default cap of 2000 and 2003 rows, offset 2000 skips the newest 2000 and
            // yields the 3 oldest ids. The limit of 10,000 bounds how many ids one call collects.
            if (stale.isNotEmpty()) {
                ActivityTable.deleteWhere { ActivityTable.id inList stale }
            }
        }
    }

    /**
     * The requested limit is clamped to 1..maxRows. With the default cap, 0 becomes 1 and 5000
     * becomes 2000.
     */
    fun listActivity(limit: Int): List<CloudActivityResponse> = database.read {
        ActivityTable.selectAll()
            .orderBy(ActivityTable.at, SortOrder.DESC)
            .limit(limit.coerceIn(1, maxRows))
            .map { toActivity(it) }
    }

    /**
     * A null access column becomes an empty list. The regions column is non-null and must hold a
     * JSON string array for the parse to succeed.
     */
    private fun toConnection(row: ResultRow): StoredConnection {
        val access = row[ConnectionsTable.access]?.let {
            Json.mapper.readValue(it, Array<CloudAccessResponse>::class.java).toList()
        } ?: emptyList()
        return StoredConnection(
            id = row[ConnectionsTable.id],
            name = row[ConnectionsTable.name],
            provider = row[ConnectionsTable.provider],
            ref = row[ConnectionsTable.ref],
            kind = row[ConnectionsTable.kind],
            keysHint = row[ConnectionsTable.keysHint],
            regions = Json.mapper.readValue(row[ConnectionsTable.regions], Array<String>::class.java).toList(),
            scope = row[ConnectionsTable.scope],
            root = row[ConnectionsTable.root],
            account = row[ConnectionsTable.account],
            accountName = row[ConnectionsTable.accountName],
            principal = row[ConnectionsTable.principal],
            access = access,
            connectedAt = row[ConnectionsTable.connectedAt],
            checkedAt = row[ConnectionsTable.checkedAt],
        )
    }

    /**
     * Copies each column straight into the response with no conversion, the inverse of the insert
     * in recordActivity.
     */
    private fun toActivity(row: ResultRow): CloudActivityResponse = CloudActivityResponse(
        id = row[ActivityTable.id],
        connectionId = row[ActivityTable.connectionId],
        provider = row[ActivityTable.provider],
        operation = row[ActivityTable.operation],
        region = row[ActivityTable.region],
        at = row[ActivityTable.at],
        tookMs = row[ActivityTable.tookMs],
        outcome = row[ActivityTable.outcome],
        detail = row[ActivityTable.detail],
        askedBy = row[ActivityTable.askedBy],
    )

    companion object
}

package app.cloud

import com.altatix.sqlite.SqliteDatabase

/**
 * On-disk schema for the cloud store's tables.
 */
object CloudSchema {
    /**
     * Version 2 of the "cloud" schema, covering these four tables.
     */
    val schema: SqliteDatabase.Schema = SqliteDatabase.Schema(
        2,
        listOf(ConnectionsTable, ActivityTable, BoardsTable, BoardPanelsTable),
        name = "cloud",
    )
}

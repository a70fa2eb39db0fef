package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Boards, each scoped to a `root`, persisted in SQLite via Exposed. */
object BoardsTable : Table("boards") {
    val id = text("id")
    val root = text("root")
    val name = text("name")
    val windowLast = text("window_last").nullable()
    val windowFrom = long("window_from").nullable()
    val windowTo = long("window_to").nullable()
    val baseline = bool("baseline")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    /**
     * Primary key on id, so inserting a board with an existing id fails.
     */
    override val primaryKey = PrimaryKey(id)
}

/*
 * Declares the Exposed mapping for board panels, where each row is tied to a board whose deletion
 * cascades to its panels.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.Table

object BoardPanelsTable : Table("board_panels") {

    val boardId = text("board_id").references(BoardsTable.id, onDelete = ReferenceOption.CASCADE)

    val id = text("id")

    val position = integer("position")

    val title = text("title")

    val view = text("view")

    val specJson = text("spec_json")

    val x = integer("x")

    val y = integer("y")

    val width = integer("w")

    val height = integer("h")

    val createdAt = long("created_at")

    val updatedAt = long("updated_at")

    /**
     * Panel ids need only be unique within one board, since the key pairs boardId with id.
     */
    override val primaryKey = PrimaryKey(boardId, id)
}

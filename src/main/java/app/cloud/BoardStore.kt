/*
 * Stores boards and their panels in two SQLite tables through Exposed, and maps rows to
 * StoredBoard and StoredPanel values and back. Reads run inside database.read and every change
 * inside database.write. Each panel change also calls touchBoard, so a board's updatedAt follows
 * its latest panel edit, and that value sets the order of getBoardsWithPanelCounts. Panels are
 * matched by both board id and panel id, so a panel id from another board changes nothing.
 */
package app.cloud

import com.altatix.client.request.cloud.board.CloudPanelPlace
import com.altatix.cloud.store.StoredBoard
import com.altatix.cloud.store.StoredPanel
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/** SQLite persistence (via Exposed) for boards and their panels. */
class BoardStore(private val database: SqliteDatabase) {

    /** Boards of [root], newest first, each paired with its number of panels. */
    fun getBoardsWithPanelCounts(root: String): List<Pair<StoredBoard, Int>> = database.read {
        // Boards are read first so the count query can be limited to their ids.
        val boards = BoardsTable.selectAll().where { BoardsTable.root eq root }
            .orderBy(BoardsTable.updatedAt, SortOrder.DESC)
            .map { it.toBoard() }
        val boardIds = boards.map { it.id }
        // The count expression is held in a variable because the same instance is both selected
        // and used to read the value from each grouped row.
        val panelCount = BoardPanelsTable.boardId.count()
        // With no boards the grouped count query is skipped and the map is empty.
        val counts = if (boardIds.isEmpty()) emptyMap() else BoardPanelsTable
            .select(BoardPanelsTable.boardId, panelCount)
            .where { BoardPanelsTable.boardId inList boardIds }
            .groupBy(BoardPanelsTable.boardId)
            .associate { it[BoardPanelsTable.boardId] to it[panelCount].toInt() }
        // Boards with no panel rows are absent from the grouped result and get 0; e.g. boards A
        // and B with counts {A=3} give (A,3),(B,0), still in updatedAt descending order.
        boards.map { it to (counts[it.id] ?: 0) }
    }

    fun getBoard(boardId: String): StoredBoard? = database.read {
        // Returns null when no row has that id.
        BoardsTable.selectAll().where { BoardsTable.id eq boardId }.firstOrNull()?.toBoard()
    }

    fun getPanels(boardId: String): List<StoredPanel> = database.read {
        // Panels come back sorted by position ascending, not by creation time.
        BoardPanelsTable.selectAll().where { BoardPanelsTable.boardId eq boardId }
            .orderBy(BoardPanelsTable.position)
            .map { it.toPanel() }
    }

    fun insertBoardWithPanels(board: StoredBoard, panels: List<StoredPanel>) = database.write {
        // Both timestamps are copied from the board as given; the store does not set them itself.
        BoardsTable.insert { v -> v[id] = board.id; v[root] = board.root; v[name] = board.name
            v[windowLast] = board.windowLast; v[windowFrom] = board.windowFrom; v[windowTo] = board.windowTo
            v[baseline] = board.baseline; v[createdAt] = board.createdAt; v[updatedAt] = board.updatedAt
        }
        // Panels are inserted after the board row in the same write block, but each panel's
        // boardId comes from the panel, not from board.
        for (p in panels) insertPanel(p)
    }

    fun updateBoard(board: StoredBoard) = database.write {
        // root, id and createdAt are not written, so this call cannot move a board to another
        // root; if no row matches, nothing changes.
        BoardsTable.update({ BoardsTable.id eq board.id }) { v ->
            v[name] = board.name; v[windowLast] = board.windowLast; v[windowFrom] = board.windowFrom
            v[windowTo] = board.windowTo; v[baseline] = board.baseline; v[updatedAt] = board.updatedAt
        }
    }

    fun deleteBoard(boardId: String) = database.write { BoardsTable.deleteWhere { BoardsTable.id eq boardId } }

    fun insertPanelAndTouchBoard(panel: StoredPanel, touchedAt: Long) = database.write {
        // The board's updatedAt becomes touchedAt, not panel.updatedAt.
        insertPanel(panel); touchBoard(panel.boardId, touchedAt)
    }

    fun updatePanel(panel: StoredPanel) = database.write {
        BoardPanelsTable.update({ (BoardPanelsTable.boardId eq panel.boardId) and (BoardPanelsTable.id eq panel.id) }) { v ->
            v[title] = panel.title; v[view] = panel.view; v[specJson] = panel.specJson
            // position and createdAt are left as they are, and panel.updatedAt is then also used
            // to touch the board.
            v[x] = panel.x; v[y] = panel.y; v[width] = panel.w; v[height] = panel.h; v[updatedAt] = panel.updatedAt
        }
        touchBoard(panel.boardId, panel.updatedAt)
    }

    fun deletePanel(boardId: String, panelId: String, updatedAt: Long) = database.write {
        BoardPanelsTable.deleteWhere { (BoardPanelsTable.boardId eq boardId) and (BoardPanelsTable.id eq panelId) }
        // The board is touched even when no panel row matched.
        touchBoard(boardId, updatedAt)
    }

    fun updatePanelPlacements(boardId: String, placements: List<CloudPanelPlace>, updatedAt: Long) = database.write {
        for (p in placements) {
            // One update runs per placement, and ids not on this board match no rows. The column
            // is named in full because the parameter updatedAt would otherwise shadow it inside
            // this lambda.
            BoardPanelsTable.update({ (BoardPanelsTable.boardId eq boardId) and (BoardPanelsTable.id eq p.id) }) { v ->
                v[x] = p.x; v[y] = p.y; v[width] = p.w; v[height] = p.h; v[BoardPanelsTable.updatedAt] = updatedAt
            }
        }
        touchBoard(boardId, updatedAt)
    }

    private fun insertPanel(panel: StoredPanel) {
        BoardPanelsTable.insert { v ->
            v[boardId] = panel.boardId; v[id] = panel.id; v[position] = panel.position; v[title] = panel.title
            v[view] = panel.view; v[specJson] = panel.specJson
            v[x] = panel.x; v[y] = panel.y; v[width] = panel.w; v[height] = panel.h
            v[createdAt] = panel.createdAt; v[updatedAt] = panel.updatedAt
        }
    }

    /** Sets a board's [BoardsTable.updatedAt]. */
    private fun touchBoard(boardId: String, updatedAt: Long) {
        // Runs no write block itself, so it must be called from inside one; it does nothing when
        // no board has that id.
        BoardsTable.update({ BoardsTable.id eq boardId }) { it[BoardsTable.updatedAt] = updatedAt }
    }

    /**
     * Maps each column by hand, so a new column must be added here as well as in the insert and
     * update calls.
     */
    private fun ResultRow.toBoard() = StoredBoard(
        id = this[BoardsTable.id], root = this[BoardsTable.root], name = this[BoardsTable.name],
        windowLast = this[BoardsTable.windowLast], windowFrom = this[BoardsTable.windowFrom],
        windowTo = this[BoardsTable.windowTo], baseline = this[BoardsTable.baseline],
        createdAt = this[BoardsTable.createdAt], updatedAt = this[BoardsTable.updatedAt],
    )

    private fun ResultRow.toPanel() = StoredPanel(
        boardId = this[BoardPanelsTable.boardId], id = this[BoardPanelsTable.id],
        position = this[BoardPanelsTable.position], title = this[BoardPanelsTable.title],
        view = this[BoardPanelsTable.view], specJson = this[BoardPanelsTable.specJson],
        x = this[BoardPanelsTable.x], y = this[BoardPanelsTable.y],
        w = this[BoardPanelsTable.width], h = this[BoardPanelsTable.height],
        createdAt = this[BoardPanelsTable.createdAt], updatedAt = this[BoardPanelsTable.updatedAt],
    )
}

/*
 * Changes one panel of a cloud board on the agent's behalf, leaving every field it is not given as
 * it was. execute first fixes the folder through folderProvider and resolves the board from the
 * arguments. It then insists on a panel id and builds a CloudPanelUpdateRequest from whichever
 * optional arguments are present, with the spec parsed only when it arrives as a JSON object. The
 * remote update runs inside callWithErrors, and the returned board is reported with the session's
 * connection names.
 */
package app.cloud

import com.altatix.ai.agent.ToolEffect
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import com.altatix.cloud.chat.boards.BoardTools
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * change_cloud_board_panel — change one panel of a board. Fields left out stay as they are.
 */
class ChangePanelTool(
    private val session: CloudApi,
    private val api: CloudBoardApi,
    private val folderProvider: () -> String,
) : AgentTool {

    override val name = "change_cloud_board_panel"
    override val title = "Changing a panel"
    override val description = "Change one panel of a board: its title, its view (line, bar, number, " +
        "table, status), its spec (what it reads), or its place (x, y on the 12-column grid, w, h). " +
        "What is left out stays. Panel ids are as cloud_board_read or the last board tool gave them."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
        .addStringProperty("panel", "The panel's id.")
        .addStringProperty("title", "A new title.")
        .addStringProperty("view", "line, bar, number, table or status.")
        .addProperty(
            "spec",
            JsonObjectSchema.builder().description(BoardTools.specText()).build(),
        )
        .addIntegerProperty("x", "Column, 0 to 11.")
        .addIntegerProperty("y", "Row, from 0.")
        .addIntegerProperty("w", "Columns wide.")
        .addIntegerProperty("h", "Rows high.")
        .required("panel")
        .build()

    override val effect: ToolEffect = ToolEffect.ACT

    override val needsSignIn = false

    override suspend fun execute(arguments: JsonNode, ctx: ToolContext): ToolOutcome {
        val folder = BoardTools.requireFolder(folderProvider)
        // The board is resolved before the panel check so that a missing panel id can be answered
        // with the board's own panels.
        val board = BoardTools.resolveBoard(api, folder, arguments)
        // Without a panel id the error lists each panel as id and title, joined with the default
        // ", ", for example "Say which panel: `p1` Latency, `p2` Errors.".
        val panel = arguments.stringArg("panel")
            ?: throw ToolException(
                "Say which panel: ${board.panels.joinToString { "`${it.id}` ${it.title}" }}.",
            )
        val specNode = arguments.get("spec")
        // A spec that is absent or is not an object, such as a string or an array, becomes null
        // rather than an error, so the panel keeps its current spec.
        val spec = if (specNode != null && specNode.isObject) BoardTools.parseSpec(session, specNode) else null

        val updated = BoardTools.callWithErrors {
            // Each optional field goes in as its argument reader gives it, so a left-out title,
            // view or position reaches the request empty instead of overwriting the panel.
            api.updatePanel(
                folder,
                board.id,
                panel,
                CloudPanelUpdateRequest(
                    title = arguments.stringArg("title"),
                    view = arguments.stringArg("view"),
                    spec = spec,
                    x = arguments.intArg("x"),
                    y = arguments.intArg("y"),
                    w = arguments.intArg("w"),
                    h = arguments.intArg("h"),
                ),
            )
        }

        val connections = BoardTools.connectionNames(session)
        // The report gets the updated board and the connection names, with two empty lists in the
        // remaining slots.
        return ToolOutcome(
            BoardTools.reportResult("Changed", updated, connections, emptyList(), emptyList()),
            summary = "changed a panel",
        )
    }
}

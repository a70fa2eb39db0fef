/*
 * Removes one panel from a board as an agent tool. execute gets the folder from folderProvider
 * through BoardTools, resolves the board from the arguments, and then deletes the panel. The
 * deletion result is reported together with the cloud's connection names. If no panel id is given,
 * execute throws a ToolException that lists the board's panels instead.
 */
package app.cloud

import com.altatix.ai.agent.ToolEffect
import com.altatix.cloud.chat.boards.BoardTools
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `remove_cloud_board_panel`: take one panel off a board, by its id; only the board changes.
 */
class RemovePanelTool(
    private val cloud: CloudApi,
    private val boards: CloudBoardApi,
    private val folderProvider: () -> String?,
) : AgentTool {
    override val name = "remove_cloud_board_panel"
    override val title = "Removing a panel"
    override val description =
        "Take one panel off a board, by its id. Only the board changes; nothing in any cloud does."

    /**
     * Only the panel is required, so a call with no board argument leaves the choice of board to
     * BoardTools.resolveBoard.
     */
    override val schema =
        JsonObjectSchema.builder()
            .addStringProperty(
                "board",
                "The board's id or name; leave out when the folder has one.",
            )
            .addStringProperty(
                "panel",
                "The panel's id.",
            ).required("panel")
            .build()

    override val effect = ToolEffect.ACT
    override val disabled = false

    override suspend fun execute(
        args: JsonNode,
        ctx: ToolContext,
    ): ToolOutcome {
        val folder = BoardTools.requireFolder(folderProvider)

        // The board is resolved before the panel id is checked, so the missing-panel error can
        // list that board's panels.
        val board = BoardTools.resolveBoard(boards, folder, args)

        // Without a panel id, list the board's panels so the caller can pick one.
        val panel =
            args.stringArg("panel")
                ?: throw ToolException(
                    "Say which panel: ${board.panels.joinToString { panel -> "`${panel.id}` ${panel.title}" }}.",
                )

        // The panel id is passed on exactly as given and is not checked here against board.panels.
        val response = BoardTools.callWithErrors { boards.deletePanel(folder, board.id, panel) }

        val connections = BoardTools.connectionNames(cloud)
        val reply =
            BoardTools.reportResult(
                "Removed a panel from",
                response,
                connections,
                emptyList(),
                emptyList(),
            )

        return ToolOutcome(reply, "removed a panel")
    }
}

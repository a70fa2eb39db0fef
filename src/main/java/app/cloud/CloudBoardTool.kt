package app.cloud

import com.altatix.ai.agent.ToolEffect
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.cloud.chat.boards.BoardTools
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Creates a board for the open folder and adds the asked panels to it in one call.
 *
 * A panel that cannot be saved does not fail the call: it is reported with the
 * other problems, so the model can fix it afterwards.
 */
class CloudBoardTool(
    private val cloudContext: CloudApi,
    private val boardService: CloudBoardApi,
    private val folderPath: () -> String?,
) : AgentTool {

    override val name: String = "make_cloud_board"
    override val title: String = "Making a board"
    override val description: String =
        "Make a board for the open folder: a named page of panels side by side over one window, kept " +
            "with the folder in Cloud → Boards. Panels may come from different connections (accounts, " +
            "projects, subscriptions), regions and clouds. Find the resources first (cloud_connections, " +
            "cloud_inventory) and name them as they are listed. Nothing in any cloud changes."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("name", "The board's name: `Orders`.")
        .addStringProperty("last", "The window every panel follows: 1h, 3h, 6h, 24h, 7d. Default 1h.")
        .addProperty("panels", BoardTools.panelsSchema)
        .required("name")
        .build()

    override val effect: ToolEffect = ToolEffect.ACT
    override val needsConfirmation: Boolean = false

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Folder, name and panels are all resolved before createBoard runs, so anything thrown in
        // these three steps leaves no board behind.
        val folder = BoardTools.requireFolder(folderPath)
        val name = args.stringArg("name") ?: throw ToolException("Name the board.")
        val asked = BoardTools.askPanels(cloudContext, boardService, args.get("panels"))

        // board is reassigned by each successful addPanel, so it always holds the latest state the
        // service returned, and the final report and summary use that state.
        var board = BoardTools.callWithErrors {
            boardService.createBoard(
                folder,
                CloudBoardCreateRequest(name, BoardTools.windowOf(args.stringArg("last")))
            )
        }
        // Problems from askPanels come first, and failures from saving panels are appended after
        // them in panel order.
        val problems = asked.problems.toMutableList()
        for (panel in asked.panels) {
            try {
                // Only ApiStatusException is caught here: a failed panel keeps the last good board
                // and the loop goes on to the next panel. Any other exception ends the call after
                // the board already exists.
                board = boardService.addPanel(folder, board.id, panel)
            } catch (e: ApiStatusException) {
                // An untitled panel is labelled by describeSpec with an empty map, while the final
                // report gets the connection names fetched below.
                val title = panel.title ?: BoardTools.describeSpec(panel.spec, emptyMap())
                problems.add("$title: ${e.message}")
            }
        }

        val names = BoardTools.connectionNames(cloudContext)
        // The add_cloud_board_panels hint appears only when problems is non-empty, counting
        // problems from askPanels as well. One failed panel gives "put it in the chat with
        // show_cloud_board, after fixing what could not be added with add_cloud_board_panels."
        return ToolOutcome(
            text = BoardTools.reportResult("Made", board, names, problems, asked.notes),
            summary = "made ${board.name}",
            guidance = "put it in the chat with show_cloud_board" +
                (if (problems.isNotEmpty()) ", after fixing what could not be added with " +
                    "add_cloud_board_panels" else "") +
                "."
        )
    }
}

/*
 * Adds panels to a board in the current folder. It first resolves the folder and board, then lets
 * BoardTools.askPanels turn the "panels" argument into panels, problems and notes. The call fails
 * with a ToolException when no panel is usable. Otherwise each panel is posted in turn, and the
 * report joins the input problems with any API failures.
 */
package app.cloud

import com.altatix.ai.agent.ToolEffect
import com.altatix.cloud.chat.boards.BoardTools
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Add panels to an existing board, below the ones already there.
 */
class AddPanelsTool(
    private val cloud: CloudApi,
    private val boards: CloudBoardApi,
    private val folderProvider: () -> String?
) : AgentTool {

    override val name = "add_cloud_board_panels"

    override val title = "Adding to a board"

    override val description =
        "Add panels to one of the folder's boards, below the ones there: " +
            "\"add p99 latency of the checkout API\", \"add the payments queue " +
            "from the prod account\". Any connection, region or cloud. " +
            "Nothing in any cloud changes."

    /**
     * Only "panels" is required, and its shape comes from BoardTools.panelsSchema; "board" may be
     * left out of the arguments.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
        .addProperty("panels", BoardTools.panelsSchema)
        .required("panels")
        .build()

    override val effect = ToolEffect.ACT

    override var disabled: Boolean = false
        private set

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutcome {
        val folder = BoardTools.requireFolder(folderProvider)
        val board = BoardTools.resolveBoard(boards, folder, args)
        val picked = BoardTools.askPanels(cloud, boards, args.get("panels"))
        if (picked.panels.isEmpty()) {
            // trim drops the trailing space when there are no problems, so the message is just "No
            // panel to add."
            throw ToolException(
                "No panel to add. ${picked.problems.joinToString("; ")}".trim(),
                hint = "give each panel a spec or a template."
            )
        }
        // Each addPanel returns the board as it now stands, so current ends up holding every
        // added panel, and the display count includes the panels already there.
        var current = board
        // This starts from the problems askPanels found, so rejected specs and failed API calls
        // end up in one list.
        val failed = picked.problems.toMutableList()
        for (panel in picked.panels) {
            try {
                // current is replaced only on success, so a failed panel is not counted. For
                // example, 3 existing panels plus 2 requested, with one failing, gives the summary
                // "4 panels".
                current = boards.addPanel(folder, current.id, panel)
            } catch (e: ApiStatusException) {
                // A panel that fails is reported, the rest are still added
                failed += "${panel.title ?: BoardTools.describeSpec(panel.spec, emptyMap())}: ${e.message}"
            }
        }
        val connections = BoardTools.connectionNames(cloud)
        return ToolOutcome(
            text = BoardTools.reportResult("Added to", current, connections, failed, picked.notes),
            summary = "${current.panels.size} panels",
            guidance = "show_cloud_board puts it in the chat."
        )
    }
}

/*
 * Changes a board's name, time window or baseline flag. It resolves the folder and board, builds
 * the window from "last", "from" and "to" with BoardTools.windowOf, and reads baseline only from a
 * JSON boolean. If none of the three is given, the call is rejected before any request. Otherwise
 * one CloudBoardUpdateRequest is sent, with unset fields left null, and the reply is described.
 */
package app.cloud

import com.altatix.ai.agent.ToolEffect
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.cloud.chat.boards.BoardTools
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Rename a board, or move its window or baseline. */
class ChangeBoardTool(
    private val client: CloudBoardApi,
    private val folderProvider: () -> String?
) : AgentTool {

    override val name = "change_cloud_board"

    override val title = "Changing a board"

    override val description =
        "Rename a board, set the window every panel follows (last 1h, 6h, 24h, 7d, or from and to), or turn the day before drawn behind each line on or off."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
        .addStringProperty("name", "A new name.")
        .addStringProperty("last", "The window: 1h, 3h, 6h, 24h, 7d.")
        .addStringProperty("from", "Or the window's start, ISO: 2026-11-19T22:00:00Z.")
        .addStringProperty("to", "The window's end, ISO; now when left out.")
        .addBooleanProperty("baseline", "Draw the day before behind each line.")
        .build()

    override val effect = ToolEffect.ACT

    override var disabled: Boolean = false
        private set

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutcome {
        val folder = BoardTools.requireFolder(folderProvider)
        val board = BoardTools.resolveBoard(client, folder, args)
        // A null window here counts as "no window given" in the check below.
        val window = BoardTools.windowOf(args.stringArg("last"), args.stringArg("from"), args.stringArg("to"))
        // Only a real JSON boolean counts as a baseline setting
        val baseline = args.get("baseline")?.takeIf { it.isBoolean }?.asBoolean()
        // Rejecting here means no update request is ever sent with all three fields null.
        if (args.stringArg("name") == null && window == null && baseline == null) {
            throw ToolException(
                "Say what to change: name, last, from and to, or baseline."
            )
        }
        // The name passed is null when not given, just like window and baseline.
        val renamed = BoardTools.callWithErrors {
            client.updateBoard(
                folder, board.id,
                CloudBoardUpdateRequest(name = args.stringArg("name"), window = window, baseline = baseline)
            )
        }
        // The text is built from the returned board rather than the arguments, so it shows the
        // board's resulting name and window, including unchanged fields. The baseline clause
        // appears only when the board's baseline is on.
        return ToolOutcome(
            text = "Board `${renamed.id}` is now ${renamed.name}, window ${
                BoardTools.describeWindow(renamed)
            }${if (renamed.baseline) ", the day before drawn behind" else ""}.",
            summary = "changed ${renamed.name}"
        )
    }
}

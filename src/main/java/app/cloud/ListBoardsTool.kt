/*
 * Lists the boards of the open folder for the agent, reading the folder from folderProvider at
 * call time and fetching its boards through callWithErrors. An empty list gets a fixed reply plus
 * guidance to create a board with make_cloud_board. Otherwise each board becomes one line showing
 * its id, name, panel count and window.
 */
package app.cloud

import com.altatix.ai.agent.ToolEffect
import com.altatix.cloud.chat.boards.BoardTools
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * cloud_boards — the open folder's boards.
 */
class ListBoardsTool(
    private val api: CloudBoardApi,
    private val folderProvider: () -> String,
) : AgentTool {

    override val name = "cloud_boards"
    override val title = "Listing the boards"
    override val description = "List the open folder's cloud boards (saved pages of panels over one window, from any of its connections): each one's id, name, panel count and window."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()
    override val effect: ToolEffect = ToolEffect.STATEFUL_READ

    override val needsSignIn = false

    override suspend fun execute(arguments: JsonNode, ctx: ToolContext): ToolOutcome {
        val boards = BoardTools.callWithErrors { api.listBoards(BoardTools.requireFolder(folderProvider)) }

        // With no boards the tool returns early, and this branch is the only one that attaches
        // guidance.
        if (boards.isEmpty()) {
            return ToolOutcome(
                text = "This folder has no board yet.",
                summary = "no board",
                guidance = "make one with make_cloud_board when the person asks for one.",
            )
        }

        return ToolOutcome(
            text = boards.joinToString("\n", prefix = "${boards.size} board${if (boards.size == 1) "" else "s"}:\n") {
                "- `${it.id}` ${it.name}: ${it.panels} panel${if (it.panels == 1) "" else "s"}, window ${it.window.last ?: "custom"}"
            },
            summary = "${boards.size} boards",
        )
    }
}

/*
 * Shows a folder's board in the chat as a card. The folder comes from folderProvider through
 * BoardTools.requireFolder, and the board is resolved from it and the tool args. Each panel is
 * turned into a map that holds its connection, region, kind and a source description. Those maps
 * go into the widget data, and the reply text counts the distinct connections among them.
 * panelConnections reads connection and region only from the four spec types that carry them;
 * every other spec gives two nulls.
 */
package app.cloud

import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.BrowsePanelSpec
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.response.WidgetResponse
import com.altatix.cloud.chat.boards.BoardTools
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Shows one of the folder's boards in the chat as a card, with its panels
 * listed by connection and region.
 */
internal class ShowBoardTool(
    private val client: CloudApi,
    private val boards: CloudBoardApi,
    private val folderProvider: () -> String?,
) : AgentTool {
    override val name = "show_cloud_board"
    override val title = "Showing a board"
    override val description = "Put one of the folder's boards in the chat as a card: its " +
        "panels by connection and region, with a button that opens it in Cloud → Boards."
    /**
     * The one string property "board" reaches BoardTools.resolveBoard inside args.
     */
    override val schema = JsonObjectSchema.builder()
        .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
        .build()
    override val disabled = false

    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        // The folder is settled before the board lookup because resolveBoard needs it as an
        // argument.
        val board =
            BoardTools.resolveBoard(
                boards,
                BoardTools.requireFolder(folderProvider),
                args,
            )
        // The connection-name lookup is fetched once per call and shared by every panel's
        // connectionName and source description.
        val connectionNames = BoardTools.connectionNames(client)
        val panels =
            board.panels.map { panel ->
                val (connection, region) = panelConnections(panel.spec)
                // When the lookup has no entry for a connection, connectionName falls back to the
                // raw connection; a panel with no connection gets null for both.
                mapOf(
                    "id" to panel.id,
                    "title" to panel.title,
                    "view" to panel.view,
                    "kind" to CloudBoardService.panelKind(panel.spec),
                    "connection" to connection,
                    "connectionName" to connection?.let { connectionNames[it] ?: it },
                    "region" to region,
                    "source" to BoardTools.describeSpec(panel.spec, connectionNames),
                )
            }
        // Panels without a connection are left out of the count. Connections "a", "a" and null
        // give "3 panels from 1 connection", and a count of zero reads "connections".
        return ToolOutcome(
            text =
                "The person now sees a card of board ${board.name}: ${board.panels.size} " +
                    "panels from ${panels.mapNotNull { it["connection"] as String? }.distinct().size} " +
                    "connection${if (panels.mapNotNull { it["connection"] as String? }.distinct().size == 1) "" else "s"}, " +
                    "with a button that opens it.",
            summary = board.name,
            widget =
                WidgetResponse(
                    id = WidgetIds.forContext(context),
                    type = "cloud_board",
                    title = board.name,
                    data =
                        mapOf(
                            "id" to board.id,
                            "root" to board.root,
                            "name" to board.name,
                            "window" to BoardTools.describeWindow(board),
                            "baseline" to board.baseline,
                            "panels" to panels,
                        ),
                ),
            guidance = "say in a sentence what is on it; the card shows the panels.",
        )
    }

    /** The connection and region a panel feeds, when its spec has one. */
    private fun panelConnections(spec: CloudPanelSpec): Pair<String?, String?> =
        when (spec) {
            is MetricsPanelSpec -> spec.connection to spec.region
            is LogsPanelSpec -> spec.connection to spec.region
            is BreakdownPanelSpec -> spec.connection to spec.region
            is BrowsePanelSpec -> spec.connection to spec.region
            else -> null to null
        }
}

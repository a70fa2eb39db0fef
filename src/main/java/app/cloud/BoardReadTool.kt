/*
 * Builds one text answer for the model from a single board read. execute resolves the folder and
 * board through BoardTools and reads the board once, over `last` when given. It then walks the
 * board's own panel list and looks each panel up by id in the read, so a panel the read left out
 * still gets a line, with a null read. describePanel renders that panel, and the text closes with
 * a count of all notices.
 */
package app.cloud

import com.altatix.ai.agent.ToolEffect
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.response.cloud.board.CloudPanelReadResponse
import com.altatix.client.response.cloud.board.CloudPanelResponse
import com.altatix.cloud.chat.boards.BoardTools
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads every panel of a board over the board's own window, or over `last`
 * when it is given, and hands the model the panels as lines of text:
 *
 * - a line panel is a summary line per series, or says there is no line for it;
 * - a log panel is counts per level and the log shapes, at most ten of them;
 * - a breakdown is its total and its parts;
 * - and each panel ends with the notices raised for it.
 */
class BoardReadTool(
    private val cloudConnections: CloudApi,
    private val client: CloudBoardApi,
    private val folderProvider: () -> String?
) : AgentTool {

    override val name = "cloud_board_read"
    override val title = "Reading a board"

    override val description =
        "Read every panel of a board over its window (or last): per panel a summary line per series (level, peak, " +
        "change against the day before), logs as counts and shapes, a breakdown's parts, and the notices the numbers " +
        "raise (spike, new errors, keeps growing, near a limit, went quiet). Never the points."

    /**
     * No property is marked required here, so a call with neither board nor last is accepted by
     * the schema itself.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
        .addStringProperty("last", "Read over this instead of the board's window: 1h, 6h, 24h, 7d.")
        .build()

    override val effect: ToolEffect = ToolEffect.STATEFUL_READ

    // Reading changes nothing, so no confirmation is asked for.
    override val needsConfirmation: Boolean = false

    override suspend fun execute(node: JsonNode, ctx: ToolContext): ToolOutcome {
        val folder = BoardTools.requireFolder(folderProvider)
        val board = BoardTools.resolveBoard(client, folder, node)
        // The raw `last` string is wrapped as a window unchecked; when it is absent, null is
        // passed and the read uses the board's window.
        val read = BoardTools.callWithErrors {
            client.readBoard(folder, board.id, node.stringArg("last")?.let(::CloudBoardWindow))
        }
        val connections = BoardTools.connectionNames(cloudConnections)
        // associateBy keeps the last panel for a repeated id, so duplicate ids in the read
        // collapse to one entry.
        val byPanel = read.panels.associateBy { it.id }

        val text = buildString {
            append("Board `").append(board.id).append("` ").append(board.name)
            append(", read over ").append(node.stringArg("last") ?: BoardTools.describeWindow(board))
            // The period is divided by 60 and labelled as minutes, so it is taken to be in
            // seconds; a period of 300 reads as "5 min".
            append(" at one point per ").append(read.period / 60).append(" min:\n")
            // Panels come from the board in the board's order; byPanel only supplies their
            // results, or null when the read has none.
            for (panel in board.panels) append(describePanel(panel, byPanel[panel.id], connections))
            // This counts notices across every panel in the read, including any whose id is not
            // among the board's panels.
            val noticed = read.panels.sumOf { it.notices.size }
            // One notice gives "1 notice in all."; three give "3 notices in all."
            append(if (noticed == 0) "Nothing noticed." else "$noticed notice${if (noticed == 1) "" else "s"} in all.")
        }

        return ToolOutcome(
            text = text,
            summary = "${board.panels.size} panels read",
            guidance = "answer from these lines in a sentence or two; show_cloud_board puts the board in the chat."
        )
    }

    /**
     * Writes a header line with id, title and spec, then the body, then any notices, as one block
     * of lines ending in a newline.
     */
    private fun describePanel(panel: CloudPanelResponse, read: CloudPanelReadResponse?, names: Map<String, String>): String = buildString {
        append("- `").append(panel.id).append("` ").append(panel.title)
        append(" (").append(BoardTools.describeSpec(panel.spec, names)).append(")")

        // The branches are tried in order and only the first match is written, so a read with an
        // error shows just the error even if it also carries data. A null read skips every read
        // branch and falls through to the spec checks.
        when {
            read?.error != null -> append(": could not read: ").append(read.error).append('\n')
            read?.metrics != null -> {
                append(":\n")
                for (line in read.metrics.series) {
                    // The region is appended in brackets only when the series has one.
                    append("  - ").append(line.summary).append(line.region?.let { " [$it]" } ?: "").append('\n')
                }
                // An empty series list still gets a line, so the panel never ends on a bare colon.
                if (read.metrics.series.isEmpty()) append("  - no series\n")
                for (missing in read.metrics.missing) append("  - no line for: ").append(missing).append('\n')
            }
            read?.logs != null -> {
                val logs = read.logs
                append(": ").append(logs.lines.size).append(" lines")
                if (logs.levels.isNotEmpty()) {
                    append(" (").append(logs.levels.entries.joinToString { "${it.key} ${it.value}" }).append(")")
                }
                append('\n')
                // With 13 shapes, the first ten are listed and the remaining three are folded into
                // one line that carries the sum of their counts.
                for (shape in logs.shapes.take(10)) {
                    append("  - ×").append(shape.count).append(" [").append(shape.level).append("] ").append(shape.shape).append('\n')
                }
                val trimmed = logs.shapes.drop(10)
                if (trimmed.isNotEmpty()) {
                    append("  - and ").append(trimmed.size).append(" more shapes covering ")
                        .append(trimmed.sumOf { it.count }).append(" lines; show_cloud_logs reads them all.\n")
                }
            }
            read?.breakdown != null -> {
                val breakdown = read.breakdown
                append(": ").append(MetricSummarizer.formatNumber(breakdown.total)).append(" ").append(breakdown.unit).append('\n')
                for (slice in breakdown.slices) {
                    append("  - ").append(slice.label).append(": ").append(MetricSummarizer.formatNumber(slice.value)).append('\n')
                }
            }
            read?.browse != null -> {
                val browse = read.browse
                append(": ").append(browse.name).append(", ").append(browse.entries.size).append(" inside\n")
                for ((key, value) in browse.details) append("  - ").append(key).append(": ").append(value).append('\n')
            }
            // Note panels are rendered from their own spec text, whether or not the read holds
            // anything for them.
            panel.spec is NotePanelSpec -> append(": \"").append(panel.spec.text).append("\"\n")
            else -> append(": drawn in the page from its own source\n")
        }

        // Notices are appended after whichever body was written, even after an error. Underscores
        // in the kind become spaces, so "new_errors" reads as "new errors".
        for (notice in read?.notices.orEmpty()) {
            append("  - noticed ").append(notice.kind.replace('_', ' '))
                .append(" (").append(notice.confidence).append("): ").append(notice.why).append('\n')
        }
    }
}

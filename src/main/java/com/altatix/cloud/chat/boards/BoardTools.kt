/*
 * Builds the agent's eight board tools and holds the helpers they share. Panel arguments go
 * through askPanels: a template item is expanded by the board service, and a spec item is parsed
 * by parseSpec into a CloudPanelSpec, with a missing connection filled in. resolveBoard picks the
 * board a call means, windowOf turns span or ISO arguments into a CloudBoardWindow, and
 * reportResult with describeWindow and describeSpec writes the text the model reads back. Errors
 * meant for the model are ToolException; callWithErrors turns a board service ApiStatusException
 * into one, and askPanels records a panel's ToolException as a problem rather than failing the
 * whole call.
 */
package com.altatix.cloud.chat.boards

import app.cloud.AddPanelsTool
import app.cloud.AgentTool
import app.cloud.ApiStatusException
import app.cloud.BoardReadTool
import app.cloud.CloudBoardApi
import app.cloud.ChangeBoardTool
import app.cloud.ChangePanelTool
import app.cloud.CloudApi
import app.cloud.CloudBoardService
import app.cloud.CloudBoardTool
import app.cloud.ListBoardsTool
import app.cloud.RemovePanelTool
import app.cloud.ShowBoardTool
import app.cloud.ToolException
import app.cloud.ToolRegistry
import app.cloud.intArg
import app.cloud.stringArg
import app.cloud.stringList
import com.altatix.client.Json
import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.BrowsePanelSpec
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.response.cloud.board.CloudBoardResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode
import java.time.Instant
import java.time.format.DateTimeParseException

/** The board tools of the agent, and what they share: finding the board, reading panels, wording the result. */
object BoardTools {

    /** The eight board tools, reading with [cloud] and keeping boards with [boards] in the open [folder]. */
    fun buildTools(cloud: CloudApi, boards: CloudBoardApi, folder: () -> String): List<AgentTool> =
        listOf(
            ListBoardsTool(boards, folder),
            CloudBoardTool(cloud, boards, folder),
            ShowBoardTool(cloud, boards, folder),
            BoardReadTool(cloud, boards, folder),
            ChangeBoardTool(boards, folder),
            ChangePanelTool(cloud, boards, folder),
            AddPanelsTool(cloud, boards, folder),
            RemovePanelTool(cloud, boards, folder),
        )

    /** The panels argument: each panel a spec, or a template of metric panels for named resources. */
    val panelsSchema: JsonArraySchema =
        JsonArraySchema.builder()
            .description(
                "The panels. Each is either a spec (what it reads) with an optional title, view and place, or a " +
                    "template: the metric panels of one kind of resource (rds, lb, lambda, sqs, ecs, cache, " +
                    "dynamodb, run, sql, web…) for the resources named.",
            )
            .items(
                JsonObjectSchema.builder()
                    .addStringProperty("title", "The panel's title; made from the spec when left out.")
                    .addStringProperty("view", "line, bar, number, table or status.")
                    .addProperty("spec", JsonObjectSchema.builder().description(specText()).build())
                    .addStringProperty("template", "Instead of a spec: the kind of resource whose panels to add.")
                    .addStringProperty("connection", "The template's connection; leave out when there is only one.")
                    .addProperty(
                        "resources",
                        JsonArraySchema.builder()
                            .description("The template's resources, named as cloud_inventory listed them.")
                            .items(JsonStringSchema.builder().build())
                            .build(),
                    )
                    .addStringProperty("region", "The template's region.")
                    .addIntegerProperty("x", "Column, 0 to 11.")
                    .addIntegerProperty("y", "Row, from 0.")
                    .addIntegerProperty("w", "Columns wide.")
                    .addIntegerProperty("h", "Rows high.")
                    .build(),
            )
            .build()

    /** What a panel spec holds, for the model. */
    fun specText(): String =
        "What the panel reads; kind is one of: " +
            "metrics {connection, signals [ids], resources [names], region, or a raw metric: namespace, metric, stat, " +
            "dimensions {}}; logs {connection, groups [log groups or names], text, query, region}; " +
            "breakdown {connection, of: resources, logs or metrics, by, service, region}; " +
            "browse {connection, service, resource (its id as cloud_inventory listed it), resourceKind, name, region}; " +
            "note {text}. connection may be left out when there is only one."

    /** The open folder, which boards are kept with. */
    fun requireFolder(folder: () -> String?): String =
        folder() ?: throw ToolException("No folder is open.", "boards are kept with a folder: ask the person to open one.")

    /** Runs [block], turning a refusal of the board service into a tool error with its message. */
    inline fun <T> callWithErrors(block: () -> T): T =
        try {
            // Being inline, the block may call suspend functions when the caller is itself
            // suspending, as askPanels and resolveBoard are.
            block()
        } catch (e: ApiStatusException) {
            // Only ApiStatusException is converted; any other exception passes through unchanged.
            throw ToolException(e.message)
        }

    /** The panels [node] asks for, with what could not be read and the templates' notes. */
    suspend fun askPanels(cloud: CloudApi, boards: CloudBoardApi, node: JsonNode?): AskedPanels {
        // The three lists are filled side by side and returned together, so one bad item costs
        // only its own panel.
        val panels = mutableListOf<CloudPanelRequest>()
        val problems = mutableListOf<String>()
        val notes = mutableListOf<String>()
        // A missing or non-array node gives three empty lists and no error; the index is kept only
        // to number problems.
        node?.takeIf { it.isArray }?.forEachIndexed { index, item ->
            try {
                // An item that has a template is read as a template even when it also has a spec.
                val template = item.stringArg("template")
                if (template != null) {
                    // A refusal from the board service becomes a ToolException here, so it is
                    // caught below as this panel's problem.
                    val built = callWithErrors {
                        boards.buildPanels(
                            ToolRegistry.resolveConnection(cloud, item),
                            template,
                            item.stringList("resources"),
                            item.stringArg("region"),
                        )
                    }
                    // Template panels are placed by the board, below the panels already there.
                    panels += built.panels.map { it.copy(x = null, y = null) }
                    // A template's note is passed on even though its panels were added.
                    built.note?.let { notes += it }
                } else {
                    // A spec that is present but not a JSON object counts as missing.
                    val spec = item.get("spec")?.takeIf { it.isObject }
                        ?: throw ToolException("Give the panel a spec or a template.")
                    panels += CloudPanelRequest(
                        spec = parseSpec(cloud, spec),
                        title = item.stringArg("title"),
                        view = item.stringArg("view"),
                        x = item.intArg("x"),
                        y = item.intArg("y"),
                        w = item.intArg("w"),
                        h = item.intArg("h"),
                    )
                }
            } catch (e: ToolException) {
                // Panels are numbered from 1, so a failing third item reads "panel 3: …"; the
                // other panels are still added. Exceptions other than ToolException end the whole
                // call.
                problems += "panel ${index + 1}: ${e.message}"
            }
        }
        // Problems and notes keep the order of the items.
        return AskedPanels(panels, problems, notes)
    }

    /** A board window from a span (1h, 24h…) or from ISO start and end; null when none is given. */
    fun windowOf(last: String?, from: String? = null, to: String? = null): CloudBoardWindow? {
        // All three null means no window was asked for, which is told apart from a window with
        // only some parts set.
        if (last == null && from == null && to == null) return null
        // The span and the times are passed on as given, with no check that both kinds were mixed
        // or that from comes before to; only the ISO text is converted.
        return CloudBoardWindow(last = last, from = from?.let(::epochMillis), to = to?.let(::epochMillis))
    }

    private fun epochMillis(iso: String): Long =
        try {
            // Surrounding spaces are trimmed; Instant.parse needs a full UTC instant, so a time
            // with no zone does not parse.
            Instant.parse(iso.trim()).toEpochMilli()
        } catch (e: DateTimeParseException) {
            throw ToolException("`$iso` is not an ISO time.", "write it as 2026-11-19T22:00:00Z.")
        }

    /** A short account of what a panel reads, naming connections by [names]. */
    fun describeSpec(spec: CloudPanelSpec, names: Map<String, String>): String {
        // Only the four kinds that read a cloud carry a connection and region; any other spec gets
        // no suffix.
        val where = when (spec) {
            is MetricsPanelSpec -> spec.connection to spec.region
            is LogsPanelSpec -> spec.connection to spec.region
            is BreakdownPanelSpec -> spec.connection to spec.region
            is BrowsePanelSpec -> spec.connection to spec.region
            else -> null
        }
        return buildString {
            // Uses the spec's default title, not the panel's own, so the line says what the panel
            // reads whatever it is called.
            append(CloudBoardService.panelKind(spec)).append(": ").append(CloudBoardService.defaultTitle(spec))
            where?.let { (connection, region) ->
                append(" · ").append(names[connection] ?: connection)
                // The connection id is replaced by its name when names has it, else shown as is;
                // the region is added only when set.
                region?.let { append(" in ").append(it) }
            }
        }
    }

    /** The connections' names by id. */
    suspend fun connectionNames(cloud: CloudApi): Map<String, String> =
        cloud.listConnections().associate { it.id to it.name }

    /** What a board tool did to [board]: its panels, then what could not be done and the notes. */
    fun reportResult(
        verb: String,
        board: CloudBoardResponse,
        names: Map<String, String>,
        problems: List<String>,
        notes: List<String>,
    ): String = buildString {
        // The first line reads as "Changed board `id` name, window 24h, 2 panels:", with the verb
        // supplied by the calling tool.
        append(verb).append(" board `").append(board.id).append("` ").append(board.name)
        append(", window ").append(describeWindow(board)).append(", ")
        // Singular only for exactly one; zero panels reads "0 panels:".
        append(board.panels.size).append(if (board.panels.size == 1) " panel" else " panels").append(":\n")
        for (panel in board.panels) {
            append("- `").append(panel.id).append("` ").append(panel.title)
            append(" (").append(describeSpec(panel.spec, names)).append(")\n")
        }
        // Problems share one line, split by "; ", and the line is left out when there are none.
        if (problems.isNotEmpty()) append("Not done: ").append(problems.joinToString("; ")).append('\n')
        for (note in notes) append(note).append('\n')
    }

    /** The board [args] names by id or name, or the folder's only board when it names none. */
    suspend fun resolveBoard(boards: CloudBoardApi, folder: String, args: JsonNode): CloudBoardResponse {
        // The list is fetched even when a board is named, so that both id and name can be matched
        // and the error can list the choices.
        val all = callWithErrors { boards.listBoards(folder) }
        val asked = args.stringArg("board")
        val found =
            if (asked == null) {
                // With no board named: none is an error pointing to make_cloud_board, exactly one
                // is used, and more than one asks the model to choose from the list.
                when (all.size) {
                    0 -> throw ToolException("This folder has no board yet.", "make one with make_cloud_board.")
                    1 -> all.single()
                    else -> throw ToolException("Say which board: ${all.joinToString { "`${it.id}` ${it.name}" }}.")
                }
            } else {
                // An exact id match wins over a name match; names are compared ignoring case, and
                // when two boards share a name the first listed is used.
                all.firstOrNull { it.id == asked } ?: all.firstOrNull { it.name.equals(asked, ignoreCase = true) }
                    ?: throw ToolException(
                        "There is no board `$asked` in this folder.",
                        "use one of: ${all.joinToString { "`${it.id}` ${it.name}" }.ifEmpty { "none yet" }}.",
                    )
            }
        // The board is read again by id, which gives the CloudBoardResponse that is returned.
        return callWithErrors { boards.getBoard(folder, found.id) }
    }

    /** The board's window: its span, or its start and end. */
    fun describeWindow(board: CloudBoardResponse): String {
        // A span, when set, is shown alone even if from and to are also set.
        val window = board.window
        // Otherwise the two ends are shown as ISO instants, a missing start as "?" and a missing
        // end as "now", so a window with only a start reads "<start> to now".
        return window.last
            ?: "${window.from?.let { Instant.ofEpochMilli(it) } ?: "?"} to ${window.to?.let { Instant.ofEpochMilli(it) } ?: "now"}"
    }

    /** The panel spec in [node]; a spec of a kind that reads a cloud and names no connection reads with the only one. */
    suspend fun parseSpec(cloud: CloudApi, node: JsonNode): CloudPanelSpec {
        // The spec is copied so that adding a connection never alters the caller's argument tree.
        val spec = node.deepCopy() as ObjectNode
        // note, kube and observe specs read no cloud connection; any other kind, including a spec
        // with no kind, gets one when it names none.
        if (spec.stringArg("kind") !in setOf("note", "kube", "observe") && spec.stringArg("connection") == null) {
            spec.put("connection", ToolRegistry.resolveConnection(cloud, spec))
        }
        return try {
            // Jackson maps the finished tree to the CloudPanelSpec type the kind selects; unknown
            // kinds or bad fields fail here.
            Json.mapper.treeToValue(spec, CloudPanelSpec::class.java)
        } catch (e: JacksonException) {
            // originalMessage leaves out Jackson's location details, so the model sees just the
            // reason.
            throw ToolException("The spec does not read: ${e.originalMessage}", "write it as the spec's description says.")
        }
    }

    /** The panels asked for, what could not be read, and notes to pass on. */
    data class AskedPanels(
        val panels: List<CloudPanelRequest>,
        val problems: List<String>,
        val notes: List<String>,
    )
}

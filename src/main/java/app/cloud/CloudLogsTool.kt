/*
 * Reads log lines through client.logs and splits the one response into two outputs: a text
 * observation built from the counts and shapes for the model, and the whole response converted to
 * a map for the card. The connection is resolved first, then every argument is forwarded into a
 * CloudLogsRequest. API status errors become ToolExceptions, and a 401 adds a hint to propose the
 * sign-in tool. When the response carries a next token, the observation passes it back so the
 * model can fetch the following page with another call.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Renders log lines as a card. The model hands over a connection, the groups,
 * a text or filter and a window, or `next` to turn a page; the card gets the
 * lines with their counts by level and their shapes (numbers and ids
 * replaced). Only a summary reaches the model, and the hint tells it never to
 * paste the lines.
 */
class CloudLogsTool internal constructor(private val client: CloudApi) :
    AgentTool {
    override val name: String = "show_cloud_logs"

    override val title: String = "Reading logs"

    override val description: String =
        "Read log lines with a connection and put a logs card in the " +
            "chat: CloudWatch Logs (log groups by name, a trailing * " +
            "for every group with that prefix) or Cloud Logging (log " +
            "names, empty for the whole project). Narrow by text (a " +
            "phrase) or filter (the cloud's own: a CloudWatch filter " +
            "pattern such as ?ERROR ?Exception, or a Cloud Logging " +
            "query such as severity>=ERROR). The window is last " +
            "(30m, 4h) or from and to. You get counts by level and the " +
            "lines grouped by shape (numbers and ids replaced), most " +
            "first."

    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty(
                "connection",
                "The connection's id; leave out when there is only one.",
            )
            .addProperty(
                "groups",
                JsonArraySchema.builder()
                    .description(
                        "Log groups (AWS) or log names (Google Cloud): " +
                            "/ecs/checkout, /aws/lambda/*.",
                    )
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .addStringProperty("text", "A phrase every line must have: Timeout, a request id.")
            .addStringProperty(
                "filter",
                "The cloud's own filter, instead of text.",
            )
            .addStringProperty("last", "How far back: 30m, 4h. Default 1h.")
            .addStringProperty("from", "Or the window's start, ISO.")
            .addStringProperty("to", "The window's end, ISO.")
            .addStringProperty(
                "region",
                "AWS: the region of the log groups; the connection's first when left out.",
            )
            .addStringProperty("next", "The next page's token, as the last card gave it.")
            .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutcome {
        // This runs outside the try below, so a failure while resolving the connection is not
        // turned into the sign-in hint.
        val connection = ToolRegistry.resolveConnection(client, args)
        val response =
            try {
                // Arguments are passed through unchecked; text and filter are both forwarded even
                // when both are given.
                client.logs(
                    CloudLogsRequest(
                        connection = connection,
                        groups = args.stringList("groups"),
                        text = args.stringArg("text"),
                        filter = args.stringArg("filter"),
                        last = args.stringArg("last"),
                        from = args.stringArg("from"),
                        to = args.stringArg("to"),
                        region = args.stringArg("region"),
                        next = args.stringArg("next"),
                    ),
                )
            } catch (e: ApiStatusException) {
                // Only ApiStatusException is translated here; any other status gets the message
                // with no hint.
                throw ToolException(
                    e.message,
                    hint = if (e.statusCode == 401) "the sign-in needs renewing: propose show_cloud_sign_in." else null,
                )
            }
        // A ranked shape list as the model's observation: the shapes are the
        // answer's substance; the lines behind them are on the card.
        val observation =
            buildString {
                // With a title of checkout and 250 lines this starts "The person now sees a logs
                // card: checkout, 250 lines".
                append("The person now sees a logs card: ${response.title}, ${response.lines.size} lines")
                if (response.levels.isNotEmpty()) {
                    // Level counts are converted with toInt and joined with ", ", giving for
                    // example " (ERROR 12, WARN 3)".
                    append(" (${response.levels.entries.joinToString { "${it.key} ${it.value.toInt()}" }})")
                }
                append(".\n")
                if (response.shapes.isNotEmpty()) {
                    append("By shape, most first:\n")
                    // At most 30 shapes are listed, in the order the response gives them; this
                    // code does not sort them.
                    response.shapes.take(30).forEach { append("- ×${it.count} [${it.level}] ${it.shape}\n") }
                    // With 45 shapes, 30 are listed and the other 15 are reported only as a count
                    // of shapes and the sum of their line counts.
                    val rest = response.shapes.drop(30)
                    if (rest.isNotEmpty()) {
                        append(
                            "And ${rest.size} more shapes covering " +
                                "${rest.sumOf { it.count }} lines; narrow with text or filter to see them.\n",
                        )
                    }
                }
                // The page token is shown only when the response has one, so a missing next means
                // there is no further page.
                response.next?.let {
                    append("More lines exist after these: call again with next = \"$it\".\n")
                }
                // An empty calls list prints "no call" instead of an empty string.
                append("Read with ${response.calls.joinToString().ifEmpty { "no call" }}.")
            }
        // The full response, lines included, becomes the card's data; the !! throws if the
        // conversion yields null.
        @Suppress("UNCHECKED_CAST")
        val data = Json.mapper.convertValue(response, Map::class.java)!! as Map<String, Any?>
        // summary gives the line count, not the shape count.
        return ToolOutcome(
            text = observation,
            summary = "${response.lines.size} lines",
            widget =
                WidgetResponse(
                    id = WidgetIds.forContext(ctx),
                    type = CARD_TYPE,
                    title = response.title,
                    data = data,
                ),
            guidance = "answer from the counts and shapes in a sentence or two; the card shows the lines, so never paste them.",
        )
    }

    companion object {
        /**
         * The widget type for the logs card, also used as the type of every widget this tool
         * returns.
         */
        const val CARD_TYPE = "cloud_logs"
    }
}

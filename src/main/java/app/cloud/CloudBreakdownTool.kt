/*
 * Builds a breakdown request from the model's arguments, sends it through the cloud client, and
 * turns the answer into two outputs: a text list of slices for the model and a widget holding the
 * full response for the card. The connection is resolved first and reused by the outer request and
 * both nested requests. API status errors become tool errors. Other failures pass through
 * unchanged.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/**
 * Puts a card in the chat showing how something splits up: of resources (which state, kind, region,
 * or engine), of logs (which level, or which shape of line), of metrics (which resource has the most
 * traffic). The CLI reads and counts; the model words it.
 */
class CloudBreakdownTool(private val cloudClient: CloudApi) : AgentTool {
    override val name = "show_cloud_breakdown"
    override val title = "Breaking it down"
    override val description =
        "Put a pie or bar card in the chat of how something splits: of resources (a service's inventory " +
            "by state, kind, region, or a fact such as engine), of logs (the lines of log groups by level or " +
            "by shape), or of metrics (each resource's total or average of signals or a group, by resource: " +
            "which service has the most traffic). The CLI reads and counts; you get every slice."

    /**
     * Only "of" is required. Every other property may be absent. execute builds the logs and
     * metrics sub-requests on every call, whatever "of" says, so their fields are passed along
     * even when they don't apply.
     */
    override val schema = JsonObjectSchema.builder()
        .addStringProperty("connection", "The connection's id; leave out when there is only one.")
        .addStringProperty("of", "resources, logs or metrics.")
        .addStringProperty(
            "by",
            "resources: state, kind, region, or a fact (engine, class, runtime); " +
                "logs: level or shape; metrics: resource."
        )
        .addStringProperty("service", "resources: the service (rds, lambda, run, Microsoft.Web/sites…); every service when left out.")
        .addProperty("groups", JsonArraySchema.builder().description("logs: log groups or log names.").items(JsonStringSchema.builder().build()).build())
        .addStringProperty("text", "logs: a phrase every line must have.")
        .addStringProperty("group", "metrics: traffic, errors, latency, load, or a kind of resource.")
        .addProperty("signals", JsonArraySchema.builder().description("metrics: signal ids.").items(JsonStringSchema.builder().build()).build())
        .addStringProperty("last", "logs and metrics: how far back, 4h. Default 1h for logs, 3h for metrics.")
        .addStringProperty("region", "One region.")
        .required("of")
        .build()

    override suspend fun execute(input: JsonNode, ctx: ToolContext): ToolOutcome {
        // This is resolved once, so the outer request and the nested logs and metrics requests all
        // carry the same connection.
        val connection = ToolRegistry.resolveConnection(cloudClient, input)
        val response = try {
            // If "of" is missing despite the schema, the request falls back to "resources". The
            // "region" value is copied into all three requests, and "last" into both nested ones.
            cloudClient.breakdown(
                CloudBreakdownRequest(
                    connection = connection,
                    of = input.stringArg("of") ?: "resources",
                    by = input.stringArg("by"),
                    service = input.stringArg("service"),
                    region = input.stringArg("region"),
                    logs = CloudLogsRequest(
                        connection = connection,
                        groups = input.stringList("groups"),
                        text = input.stringArg("text"),
                        last = input.stringArg("last"),
                        region = input.stringArg("region"),
                    ),
                    metrics = CloudMetricsRequest(
                        connection = connection,
                        signals = input.stringList("signals"),
                        group = input.stringArg("group"),
                        last = input.stringArg("last"),
                        region = input.stringArg("region"),
                    ),
                ),
            )
        } catch (e: ApiStatusException) {
            // Only ApiStatusException is rewrapped, keeping its message. Any other exception
            // escapes execute as it is.
            throw ToolException(e.message)
        }
        // The text has a header line with view, title, formatted total, unit and slice count, then
        // one bullet per slice, then the optional note.
        val text = buildString {
            append(
                "The person now sees a ${response.view} card: ${response.title}, " +
                    "${MetricSummarizer.formatNumber(response.total)} ${response.unit} in ${response.slices.size} parts.\n",
            )
            for (slice in response.slices) {
                // A percentage is added only on a pie view whose total is above zero, which keeps
                // division by a zero total out of the output. It is the slice value divided by the
                // total, times 100, passed through formatNumber.
                append(
                    "- ${slice.label}: ${MetricSummarizer.formatNumber(slice.value)}" +
                        if (response.total > 0 && response.view == "pie") {
                            " (${MetricSummarizer.formatNumber(slice.value / response.total * 100)}%)"
                        } else {
                            ""
                        } + "\n",
                )
            }
            // The note is appended only when the response has one.
            response.note?.let { append(it).append('\n') }
        }
        // The whole response is converted by the shared mapper into a generic map and becomes the
        // card's data. The cast to Map<String, Any?> is unchecked.
        val data = Json.mapper.convertValue(response, Map::class.java) as Map<String, Any?>
        // The text goes to the model, the title doubles as the summary, and the widget id comes
        // from the tool context. The guidance keeps the reply short because the card already draws
        // the slices.
        return ToolOutcome(
            text = text,
            summary = response.title,
            widget = WidgetResponse(WidgetIds.forContext(ctx), "cloud_breakdown", response.title, data),
            guidance = "answer from these parts in a sentence or two; the card draws them.",
        )
    }
}

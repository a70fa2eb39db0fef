/*
 * Charts cloud metrics for the model by turning its JSON arguments into one metrics request and
 * calling the cloud client. It returns the result in two forms: a short text for the model and a
 * chart widget for the person. In execute, the connection is resolved first, then the request is
 * built with a baseline always requested. The client is called next, and a 401 failure is rethrown
 * with a hint to propose the sign-in tool. Finally the text is assembled and the whole response is
 * wrapped as the widget's data.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Charts cloud metrics read through a connection and puts them in the chat as a
 * chart card, answering with one summary line per series.
 */
internal class CloudMetricsTool(
    private val client: CloudApi,
) : AgentTool {
    override val name = "show_cloud_metrics"
    override val title = "Charting metrics"
    override val description =
        "Read metrics with a connection (CloudWatch, Cloud Monitoring or Azure Monitor) and put a " +
            "chart card in the chat: a row per series with its line, its range and its " +
            "change against the same window a day earlier, opening to full charts. Name " +
            "a group (traffic, errors, latency, load, or a kind of resource: rds, lb, " +
            "lambda, run, sql, web, postgres…), or signals by id (${SignalRegistry.summarize()}), " +
            "or one raw metric (AWS: namespace, metric, stat, " +
            "dimensions; Google Cloud: metric as its type, stat, " +
            "dimensions as resource labels; Azure: namespace " +
            "as the resource type, metric, stat as the aggregation). Resources narrow it " +
            "(their names as the metric's dimension has them); every resource that reports " +
            "it otherwise. The window is last (30m, 4h, 2d, 1w) or from and to. You get " +
            "one summary line per series to answer from."

    /**
     * No property is marked required, so any mix of group, signals or raw-metric fields can
     * arrive. Absent strings reach the request as null and absent lists as whatever stringList
     * returns.
     */
    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("connection", "The connection's id; leave out when there is only one.")
            .addStringProperty("group", "traffic, errors, latency, load, or a kind: rds, lb, lambda, apigateway, sqs, ecs, cache, dynamodb.")
            .addProperty(
                "signals",
                JsonArraySchema.builder()
                    .description("Signal ids, e.g. rds.cpu_pct, lb.requests.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .addProperty(
                "resources",
                JsonArraySchema.builder()
                    .description("Resource names to chart, e.g. the DB instance's identifier; empty for all.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .addStringProperty("last", "How far back: 30m, 4h, 2d, 1w. Default 3h.")
            .addStringProperty("from", "Or the window's start, ISO: 2026-11-19T22:00:00Z.")
            .addStringProperty("to", "The window's end, ISO; now when left out.")
            .addStringProperty("region", "One region; every region of the connection when left out.")
            .addStringProperty("namespace", "A raw metric's namespace: AWS/RDS.")
            .addStringProperty("metric", "A raw metric's name: ReplicaLag.")
            .addStringProperty("stat", "A raw metric's statistic: Average, Sum, Maximum, p99.")
            .addProperty(
                "dimensions",
                JsonObjectSchema.builder()
                    .description("A raw metric's dimensions: {\"DBInstanceIdentifier\": \"orders-db\"}.")
                    .build(),
            )
            .build()

    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        // The connection is resolved before anything else, so a failure there stops the tool
        // before any metrics call.
        val connection = ToolRegistry.resolveConnection(client, args)
        // Dimensions are kept only when the argument is a JSON object, with each value read with
        // asString; any other shape gives an empty map. The baseline flag is always true, so every
        // request asks for the comparison window.
        val request =
            CloudMetricsRequest(
                connection = connection,
                signals = args.stringList("signals"),
                group = args.stringArg("group"),
                namespace = args.stringArg("namespace"),
                metric = args.stringArg("metric"),
                stat = args.stringArg("stat"),
                dimensions = args["dimensions"]?.takeIf { it.isObject }?.properties()?.associate { it.key to it.value.asString() }.orEmpty(),
                resources = args.stringList("resources"),
                last = args.stringArg("last"),
                from = args.stringArg("from"),
                to = args.stringArg("to"),
                region = args.stringArg("region"),
                baseline = true,
            )
        val response =
            try {
                client.metrics(request)
            } catch (e: ApiStatusException) {
                // Every API status error becomes a ToolException carrying the original message.
                // Only status 401 adds the sign-in hint; any other status gets a null hint.
                throw ToolException(
                    e.message,
                    "the sign-in needs renewing: propose show_cloud_sign_in.".takeIf { e.statusCode == 401 },
                )
            }

        val text =
            buildString {
                // The period is divided by 60 to print minutes, so a period of 300 reads as "one
                // point per 5 min".
                append("The person now sees a chart card: ${response.title}, ${response.series.size} series at one point per ${
                    response.period / 60
                } min.\n")
                // Each series gets one line, with its region in brackets only when it has one,
                // e.g. "- summary [eu-west-1]".
                response.series.forEach { series ->
                    append("- ${series.summary}${series.region?.let { " [$it]" } ?: ""}").append('\n')
                }
                // This line is written only when some requested lines had no data; those entries
                // are joined with "; ".
                if (response.missing.isNotEmpty()) append("No line for: ${response.missing.joinToString("; ")}").append('\n')
                // The calls are joined with ", ". An empty list prints "no call" instead of
                // leaving the sentence bare.
                append("Read with ${response.calls.joinToString().ifEmpty { "no call" }}.")
            }
        // The widget data is the whole response converted to a map by the shared Jackson mapper.
        // The summary is just the series count, e.g. "3 series".
        return ToolOutcome(
            text = text,
            summary = "${response.series.size} series",
            widget =
                WidgetResponse(
                    id = WidgetIds.forContext(context),
                    type = "cloud_timeseries",
                    title = response.title,
                    data = Json.mapper.convertValue(response, Map::class.java) as Map<String, Any?>,
                ),
            guidance = "answer in a sentence or two from these summaries; the card draws the chart, so never draw one in text or a table.",
        )
    }
}

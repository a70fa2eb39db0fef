/*
 * Builds a chat card that offers to pull cloud usage data, without pulling anything itself.
 * execute checks the requested window, looks up the connections from CloudApi and resolves the
 * optional connection id. It then reads the current pull state from UsageService. The result is a
 * ToolOutcome carrying a text, a short summary, a cloud_usage_pull widget whose data the card
 * uses, and guidance for the model.
 */
package app.cloud

import com.altatix.client.response.WidgetResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Proposes a card that pulls the usage of a connection -- or of all of them -- into the local
 * database that `cloud_usage` and `cloud_usage_sql` read. Proposed, never executed by the agent --
 * the person clicks, since Cost Explorer charges per request.
 */
class CloudUsagePullTool(
    private val cloudService: CloudApi,
    private val usageService: UsageService
) : AgentTool {

    override val name = "show_cloud_usage_pull"
    override val title = "Proposing a usage pull"
    override val description =
        "Put a card in the chat that pulls Cloud → Cost's data when the person clicks it: " +
            "every resource of a connection (or all of the folder's), its hourly metrics over a " +
            "window of days, and the bill, into the local database `cloud_usage` and " +
            "`cloud_usage_sql` read. Use it when nothing is pulled, when the pull is too old for " +
            "the question, or when a longer window would let the rules judge more (a verdict " +
            "needs a week of data). Cost Explorer charges about \$0.01 a request, so it runs only " +
            "on their click. You cannot run it yourself."

    /**
     * Only "why" is required; when "connection" is left out, the card targets every connection,
     * and when "days" is missing, execute falls back to 30.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "connection",
            "The connection's id, as cloud_connections gave it; leave it out to pull every " +
                "connection of the open folder."
        )
        .addIntegerProperty(
            "days",
            "How many days of hourly metrics to read: 7, 14, 30, 60 or 90. 30 unless the " +
                "question needs another."
        )
        .addStringProperty("why", "One sentence: what this pull will let you answer.")
        .required("why")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val days = args.intArg("days") ?: 30
        // Any whole number from 7 to 90 passes, not only the listed ones: 45 is accepted and 5
        // throws.
        if (days !in 7..90) {
            throw ToolException("A pull reads 7 to 90 days.", "pick one of 7, 14, 30, 60 or 90.")
        }
        // The empty check comes before the id lookup, so asking for any id with no connections
        // reports that nothing is connected, not that the id is unknown.
        val connections = cloudService.listConnections()
        if (connections.isEmpty()) {
            throw ToolException(
                "No cloud account is connected.",
                "propose a connection first (show_cloud_connect)."
            )
        }
        // target stays null only when no id was given; an unmatched id throws instead of falling
        // back to every connection, and ids must match exactly.
        val target =
            args.stringArg("connection")?.let { id ->
                connections.firstOrNull { it.id == id }
                    ?: throw ToolException(
                        "There is no connection `$id`.",
                        "use an id exactly as cloud_connections gave it."
                    )
            }
        // One usage read feeds both the running-pull note and the latest pull time in the widget
        // data.
        val usage = usageService.getUsage()
        val name = target?.name ?: "every connection"

        // With days 30, no connection and a pull running, this reads "The person now sees a card
        // to pull 30 days for every connection. A pull is running now; the card waits until it
        // ends."
        val summary =
            "The person now sees a card to pull $days days for $name." +
                if (usage.pulling) " A pull is running now; the card waits until it ends." else ""
        // The card is only proposed; guidance makes the model stop and wait for the person's next
        // message before reading with cloud_usage.
        return ToolOutcome(
            text = summary,
            summary = "pull $days days · $name",
            widget = WidgetResponse(
                id = WidgetIds.forContext(context),
                type = "cloud_usage_pull",
                title = "Pull usage: $name",
                data = mapOf(
                    "connection" to target?.id,
                    "connectionName" to name,
                    "days" to days,
                    "why" to args.stringArg("why"),
                    // Start time of the latest pull, or null when nothing was pulled yet.
                    "pulledAt" to usage.pulls.maxOfOrNull { it.startedAt }
                )
            ),
            guidance =
                "stop here: the person pulls from the card, and says so in their next message; " +
                    "then read it with cloud_usage."
        )
    }

}

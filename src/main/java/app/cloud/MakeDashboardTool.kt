/*
 * Turns an agent's JSON request into a usage dashboard. It parses the title and card specs, then
 * runs every card's SQL through UsageService, rejecting the whole call on the first card that
 * errors, returns no rows or names a column its result lacks. Only after all cards pass does it
 * give the title, the usage file and the cards to UsageSummarizer. It then reports the outcome
 * with each card's row count.
 */
package app.cloud

import com.altatix.cloud.usage.UsageCard
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Builds a Database → Dashboards board from the pulled data, one card per SQL read. The board
 * reads the local file each time it opens, so every Pull is its refresh.
 */
internal class MakeDashboardTool(
    private val usage: UsageService,
    private val summarizer: UsageSummarizer,
) : AgentTool {

    override val name: String = "make_usage_dashboard"
    override val title: String = "Making a dashboard of the pulled data"
    override val description: String =
        "Make a dashboard in Database → Dashboards over the pulled data (cloud-usage.db), refreshed whenever it is opened, from the local file. One card per read: its SQL (SQLite, one SELECT; the tables and views are cloud_usage_sql's), and how it is drawn: kind line for a column over time (x hour or day, y the measures, series the resource), bar or row for a ranking, number for one figure, table for rows. Every card's SQL is run first; fix any it refuses and call again."

    /**
     * At the top level only title and cards are required. Within each card only title, sql and
     * kind are required, so x, y and series may be absent.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("title", "The dashboard's name: \"RDS and Redis · prod\".")
        .addProperty(
            "cards",
            JsonArraySchema.builder()
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("title", "What the card shows, in a few words.")
                        .addStringProperty("sql", "One SQLite SELECT over the pulled tables and views.")
                        .addStringProperty("kind", "line, area, bar, row, pie, scatter, number or table.")
                        .addStringProperty("x", "The column along the bottom (hour, day, a name).")
                        .addProperty(
                            "y",
                            JsonArraySchema.builder()
                                .items(JsonStringSchema())
                                .description("The measure columns.")
                                .build(),
                        )
                        .addStringProperty("series", "The column that splits a measure into lines (the resource), if any.")
                        .required("title", "sql", "kind")
                        .build(),
                )
                .description("The cards, in the order they are laid out.")
                .build(),
        )
        .required("title", "cards")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // A missing title or one made only of whitespace fails here, and a kept title is stored
        // trimmed.
        val title = args.stringArg("title")?.trim().orEmpty()
            .ifEmpty { throw ToolException("title is required.") }
        // If cards is absent or not an array, the result is an empty list, which the check below
        // rejects. Card parsing stops at the first card lacking a title or sql. A missing kind
        // becomes "table", and a y that is not an array becomes an empty list.
        val cards = args["cards"]?.takeIf { it.isArray }
            ?.toList()
            ?.map { card ->
                UsageCard(
                    title = card.stringArg("title") ?: throw ToolException("Each card needs a title."),
                    sql = card.stringArg("sql") ?: throw ToolException("Each card needs its sql."),
                    kind = card.stringArg("kind") ?: "table",
                    x = card.stringArg("x"),
                    y = card["y"]?.takeIf { it.isArray }?.toList()?.map { it.asString() } ?: emptyList(),
                    series = card.stringArg("series"),
                )
            } ?: emptyList()
        if (cards.isEmpty()) throw ToolException("A dashboard needs at least one card.")

        // The file is read once, before any card runs, and is passed to the summarizer later.
        val file = usage.getUsage().file

        // Every card's SQL runs first; a card that fails or answers no rows stops the call.
        val counted = cards.map { card ->
            val rows = try {
                usage.queryRows(card.sql, 0)
            } catch (e: UsageQueryException) {
                throw ToolException(
                    "Card \"${card.title}\" did not run: ${e.message}",
                    hint = "fix its SQL and call again with every card.",
                )
            }
            // An empty result is treated as an error rather than an empty card.
            if (rows.total == 0) {
                throw ToolException(
                    "Card \"${card.title}\" answers no rows.",
                    hint = "check the names with cloud_usage_sql, or leave it out.",
                )
            }
            // Every column the card names must be in its SQL's answer.
            val named = listOfNotNull(card.x, card.series) + card.y
            // For example, x "day", series null and y ["cost"] give named ["day", "cost"]. If the
            // SQL answers day and total, missing is ["cost"].
            val missing = named.filter { it !in rows.columns }
            if (missing.isNotEmpty()) {
                throw ToolException(
                    "Card \"${card.title}\" names columns its SQL does not answer: ${missing.joinToString()} (it answers ${rows.columns.joinToString()}).",
                )
            }
            // The row count is kept beside its card only for the closing message.
            card to rows.total
        }

        // A summarizer query failure becomes a tool error. If the exception has no message, a
        // fixed text is used instead.
        val summary = try {
            summarizer.summarizeUsage(title, file, cards)
        } catch (e: UsageQueryException) {
            throw ToolException(e.message ?: "The dashboard was not made.")
        }

        return ToolOutcome(
            text = buildString {
                append("Made dashboard \"$title\" (`$summary`) with ${cards.size} cards: ")
                // Given two cards, this produces text like Spend (24 rows), Top (5 rows), in card
                // order.
                append(counted.joinToString { it.first.title + " (" + it.second + " rows)" })
                append(". It is in Database → Dashboards; it reads the local file each time it is opened, so a new Pull shows there.")
            },
            summary = "${cards.size} cards",
        )
    }
}

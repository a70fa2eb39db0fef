/*
 * Turns the usage report held by UsageService into one text answer and a short summary for an
 * agent tool. execute reads the report once and returns early with a pull hint when it holds no
 * pulls. Otherwise it writes four sections in a fixed order: pulls, bill, flagged findings, then
 * in-use resources. describeFinding renders a single finding line for both finding sections, and
 * formatAmount routes every number through FindingAnalyzer.formatValue. The only field kept
 * between calls is the injected source.
 */
package app.cloud

import com.altatix.client.response.cloud.usage.CloudUsageFindingResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.time.Instant

import tools.jackson.databind.JsonNode

/**
 * Reads what Cloud → Cost last pulled, out of the local database: the pull
 * state, the bill, the findings with their evidence, and the rest of the
 * read usage. It never calls the cloud; a pull is something the person
 * starts with the Pull button or a proposed show_cloud_usage_pull.
 */
class CloudUsageTool(private val source: UsageService) : AgentTool {
    override val name: String = "cloud_usage"

    override val title: String = "Reading the pulled usage and bill"

    override val description: String =
        "What Cloud → Cost last pulled for the open folder's connections, from the local database: each " +
            "pull's time, window and counts, what it could not read, the bill this month so far, its " +
            "forecast and last month, the top services by cost, and the findings (idle, stopped, " +
            "underused) with their evidence, then every other resource whose usage was read (in use) with " +
            "its size, peak and price. Never calls the cloud. Empty until the person clicks Pull in " +
            "Cloud → Cost."

    /**
     * The schema declares no properties, so the tool takes no arguments and execute never reads
     * args.
     */
    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder().build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        val report = source.getUsage()
        // With no pull, the bill and findings are not read at all, and the person is pointed to
        // show_cloud_usage_pull instead.
        if (report.pulls.isEmpty()) {
            return ToolOutcome(
                "Nothing has been pulled yet. Propose a pull with show_cloud_usage_pull (it reads the " +
                    "inventory, the chosen window of hourly metrics and the bill on the person's click; " +
                    "Cost Explorer charges about \$0.01 a request).",
                summary = "nothing pulled",
            )
        }

        // Findings are split on the exact verdict string "in-use". The two lists are disjoint, so
        // each finding is printed in exactly one of the two sections below.
        val inUse = report.findings.filter { it.verdict == "in-use" }
        val others = report.findings.filter { it.verdict != "in-use" }
        val text = buildString {
            appendLine("Pulls (latest per connection):")
            for (pull in report.pulls) {
                append("- `${pull.connection}` ${pull.connectionName} (${pull.provider}")
                    .append(pull.account?.let { ", account $it" } ?: "")
                append("): ${pull.state}, ${pull.days} days, ")
                append("${pull.resources} resources, ${pull.findings} findings, ")
                appendLine("pulled at ${Instant.ofEpochMilli(pull.startedAt)}")
                for (note in pull.notes) appendLine("  note: $note")
            }
            val bill = report.bill
            // A missing bill still reports why: billNotes are joined by spaces and set after "No
            // bill pulled." with a leading space.
            if (bill == null) {
                appendLine()
                appendLine("No bill pulled.${report.billNotes.joinToString(" ", prefix = " ")}")
            } else {
                appendLine()
                append("Bill (${bill.currency}, accounts ${bill.accounts.joinToString()}): ")
                append("${bill.month} so far ${formatAmount(bill.monthToDate)}")
                // The forecast is optional, so its clause is skipped when it is null, while both
                // last-month figures are always printed.
                bill.forecast?.let { append(", forecast for the month ${formatAmount(it)}") }
                append("; last month by the same day ${formatAmount(bill.lastMonthToDate)}, ")
                appendLine("in full ${formatAmount(bill.lastMonth)}.")
                appendLine("By service this month (last month to date, last month):")
                for (line in bill.byService) {
                    appendLine(
                        "- ${line.service}: ${formatAmount(line.thisMonth)} " +
                            "(${formatAmount(line.lastMonthToDate)}, ${formatAmount(line.lastMonth)})",
                    )
                }
            }
            appendLine()
            appendLine("Findings (${others.size}), judged by fixed rules from the numbers:")
            // The "- none" marker keeps the heading from standing empty when every finding is in
            // use.
            if (others.isEmpty()) appendLine("- none")
            for (finding in others) {
                appendLine("- ${finding.verdict} (${finding.confidence}) ${describeFinding(finding)}")
            }
            appendLine()
            appendLine("In use (${inUse.size}): every other resource whose usage was read, no rule flagged it; rank these by cost and peak for rightsizing:")
            for (finding in inUse) {
                appendLine("- ${describeFinding(finding)}")
            }
        }
        // The summary counts pulls and flagged findings only; in-use resources are left out of it.
        return ToolOutcome(text, summary = "${report.pulls.size} pulls, ${others.size} findings")
    }

    private fun describeFinding(finding: CloudUsageFindingResponse): String {
        // A node count is shown only when it is above one. For example, size m5.large with 3 nodes
        // gives "m5.large ×3", while 1 or null nodes leaves the bare size.
        val size = finding.size?.let { size ->
            finding.nodes?.takeIf { it > 1 }?.let { "$size ×$it" } ?: size
        }
        val parts = listOfNotNull(size, finding.peakPct?.let { "peak ${formatAmount(it)} %" })
        // Hourly price over an average month of 730 hours
        val cost = finding.hourlyUsd?.let { "\$${formatAmount(it * 730)}/month" }
        // Size, peak and monthly cost are joined with ", " inside " (" and ")". When all three are
        // null, the descriptor is empty and the evidence follows the connection directly.
        val descriptor = (parts + listOfNotNull(cost)).takeIf { it.isNotEmpty() }?.joinToString(", ", " (", ")") ?: ""
        val where = finding.region?.let { " in $it" } ?: ""
        return "${finding.service} ${finding.kind} ${finding.name}$where [`${finding.connection}`]" +
            "$descriptor: ${finding.evidence}"
    }

    /**
     * Amounts here share FindingAnalyzer's formatting, so figures in this text read the same as
     * those that analyzer produces.
     */
    private fun formatAmount(value: Double): String = FindingAnalyzer.formatValue(value)
}

/*
 * Reads CloudWatch Logs events for a query across one or more log groups. Names ending in * are
 * expanded through paginated DescribeLogGroups calls into a distinct list of at most MAX_GROUPS
 * groups. Each group is then read with FilterLogEvents, using the query's time range, limit,
 * filter pattern and that group's own page token, and the lines of all groups are merged by
 * timestamp. Tokens still left over are packed into one opaque Base64 JSON token, which a later
 * call decodes to resume only those groups. report is called once per AWS request with the IAM
 * operation name.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import java.util.Base64
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeLogGroupsRequest
import software.amazon.awssdk.services.cloudwatchlogs.model.FilterLogEventsRequest

object LogsReader {

    fun query(
        client: CloudWatchLogsClient,
        query: LogsQuery,
        report: (String) -> Unit,
    ): LogsResult {
        // An empty group list is refused with 400 before any AWS request is made.
        if (query.groups.isEmpty()) {
            throw CodedException(
                400,
                "Name a log group: cloud_inventory with service logs lists them; " +
                    "end a name with * for every group it starts.",
            )
        }
        // Overlapping names collapse through distinct(): "app*" together with "app-api" yields
        // "app-api" only once.
        val groups = query.groups.flatMap { name ->
            if (name.endsWith("*")) {
                val prefix = name.dropLast(1)
                // The paginator fetches pages as flatMap walks them, so report fires once per
                // DescribeLogGroups page.
                client.describeLogGroupsPaginator {
                    applyGroupPrefix(prefix, it)
                }.flatMap { page ->
                    report(OPERATION_DESCRIBE)
                    page.logGroups()
                }.map { g -> g.logGroupName() }
            } else {
                listOf(name)
            }
        }.distinct()
        // Explicit names pass through unchecked, so this 404 is reached only when every name was a
        // pattern and none matched.
        if (groups.isEmpty()) {
            throw CodedException(404, "No log group starts with ${query.groups.joinToString()}.")
        }
        // The cap applies after expansion, so a single pattern that matches 21 groups is refused.
        if (groups.size > MAX_GROUPS) {
            throw CodedException(
                400,
                "${groups.size} log groups match; a view reads at most $MAX_GROUPS. " +
                    "Name them more closely.",
            )
        }
        // A resumed token maps each group to its CloudWatch token; groups missing from the map are
        // skipped at the filter below, so later pages read only the groups that still had events.
        val resumed = query.next?.let { decodeToken(it) }
        // An explicit filter wins; otherwise the text has its quotes removed and is wrapped in
        // quotes, e.g. a"b becomes "ab".
        val filter = query.filter ?: query.text?.let { "\"${it.replace("\"", "")}\"" }
        // Insertion order keeps the encoded token's groups in the same order as groups.
        val nextTokens = LinkedHashMap<String, String>()
        val lines = groups.filter { resumed == null || it in resumed }.flatMap { group ->
            var token = resumed?.get(group)
            // pages is incremented only after an empty page that has a token, so at most
            // MAX_EMPTY_PAGES (5) requests are made per group.
            var pages = 0
            var groupLines: List<CloudLogLineResponse>
            // Keep paging while a group only returns empty pages, up to MAX_EMPTY_PAGES requests.
            do {
                report(OPERATION_FILTER)
                val response = client.filterLogEvents {
                    applyFilter(group, query, filter, token, it)
                }
                // Each request overwrites groupLines, so a group contributes the lines of its last
                // request only, at most query.limit lines.
                groupLines = response.events().map { e ->
                    val clean = LogAnalyzer.cleanMessage(e.message().trimEnd())
                    CloudLogLineResponse(
                        e.timestamp(),
                        clean,
                        "$group ${e.logStreamName()}",
                        LogAnalyzer.classifyLevel(clean),
                    )
                }
                // A null token means the group has no more events in the range.
                token = response.nextToken()
            } while (groupLines.isEmpty() && token != null &&
                ++pages < MAX_EMPTY_PAGES
            )
            // Only groups that still have a token are recorded, so an exhausted group drops out of
            // the next page.
            token?.let { nextTokens[group] = it }
            groupLines
        }.sortedBy { it.at }
        // The next token is null once every group is exhausted.
        return LogsResult(
            lines,
            groups,
            if (nextTokens.isNotEmpty()) encodeToken(nextTokens) else null,
        )
    }

    private const val OPERATION_DESCRIBE = "logs:DescribeLogGroups"
    private const val OPERATION_FILTER = "logs:FilterLogEvents"
    private const val MAX_GROUPS = 20
    private const val MAX_EMPTY_PAGES = 5

    // The next token is the per-group CloudWatch tokens as URL-safe Base64 JSON.
    private fun encodeToken(tokens: Map<String, String>): String =
        Base64.getUrlEncoder().encodeToString(Json.write(tokens).toByteArray())

    /**
     * Any failure in decoding, whether bad Base64 or text that is not JSON, becomes a 400 instead
     * of an AWS or parser error.
     */
    @Suppress("UNCHECKED_CAST")
    private fun decodeToken(token: String): Map<String, String> = try {
        Json.mapper.readValue(String(Base64.getUrlDecoder().decode(token)), Map::class.java) as Map<String, String>
    } catch (e: Throwable) {
        throw CodedException(400, "That next token is not one a page gave.")
    }

    private fun applyGroupPrefix(prefix: String, b: DescribeLogGroupsRequest.Builder) {
        b.logGroupNamePrefix(prefix)
    }

    private fun applyFilter(
        group: String,
        query: LogsQuery,
        filter: String?,
        token: String?,
        b: FilterLogEventsRequest.Builder,
    ) {
        // from and to are sent as epoch milliseconds, and limit caps each single request, not the
        // whole result.
        b.logGroupName(group)
            .startTime(query.from.toEpochMilli()).endTime(query.to.toEpochMilli())
            .limit(query.limit)
        // The filter pattern and the token are set only when present, so a first page sends no
        // nextToken.
        filter?.let { b.filterPattern(it) }
        token?.let { b.nextToken(it) }
    }
}

/*
 * Looks up the stored connection, requires its logs capability and checks any requested region,
 * then validates the page size and resolves a time window before querying. The provider's log
 * query runs on the IO dispatcher through the connection client's labelled call. Each provider
 * call name reported during the query is queued for the response's counts. Afterwards the method
 * builds a readable label from groups, search text and range, and LogAnalyzer summarises the lines
 * by level and shape.
 */
package app.cloud

import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.metrics.Window
import com.altatix.cloud.provider.capability.Capability
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Fetches one page of log lines from a stored cloud connection and builds a labelled response.
 *
 * A request without a window falls back to the last hour.
 */
internal class LogsClient(private val client: ConnectionCalls) {

    suspend fun fetchLogs(request: CloudLogsRequest): CloudLogsResponse {
        val stored = client.findConnection(request.connection)
        val provider = client.requireCapability(stored, Capability.LOGS)
        request.region?.let { client.checkRegion(it) }
        val pageLimit = request.limit
        // The bounds are inclusive, so 0 or 1001 throws status 400 while 1 and 1000 pass, and the
        // throw comes before any provider query.
        if (pageLimit !in 1..LIMIT_MAX) {
            throw ApiStatusException(400, "A page holds 1 to $LIMIT_MAX lines.")
        }
        val last = request.last ?: DEFAULT_LAST
        val window = Window.fromRange(last = last, from = request.from, to = request.to, now = Instant.ofEpochMilli(client.clock()))
        // The region is taken from the request first, then from the first stored region, then from
        // the provider's default.
        val region = request.region ?: stored.regions.firstOrNull() ?: provider.defaultRegion
        // Every call the provider reports, collected for the response's counts.
        val calls = ConcurrentLinkedQueue<String>()
        // The chosen region is put at the head of the connection copy's region list.
        val scoped = stored.copy(regions = listOfNotNull(region) + stored.regions)
        val result = client.callWithLabel(provider, scoped, region, "logs", { it.logsOperation()?.operation ?: "logs" }, summary = { "${it.lines.size} lines" }) { session, onProgress ->
            val operation = client.requireResult(session.logsOperation(), provider, Capability.LOGS)
            // runInterruptible lets cancelling the coroutine interrupt the blocking query thread.
            runInterruptible(Dispatchers.IO) {
                operation.queryLogs(
                    LogsQuery(
                        groups = request.groups,
                        text = request.text,
                        filter = request.filter,
                        from = window.from,
                        to = window.to,
                        limit = request.limit,
                        next = request.next,
                    ),
                ) { call ->
                    calls.add(call)
                    // Each call is kept for the response counts and also reported as progress.
                    onProgress(call)
                }
            }
        }
        // An explicit last wins, so "15m" gives "last 15m"; with neither last nor from the label
        // shows the default.
        val range = if (request.last != null) {
            "last ${request.last}"
        } else if (request.from == null) {
            "last $DEFAULT_LAST"
        } else {
            "${window.from} to ${window.to}"
        }
        // Groups a and b with text err and no window give: a, b · "err" · last 1h.
        val filterLabel = "${result.groups.joinToString().ifEmpty { "logs" }}${request.text?.let { " · \"$it\"" }.orEmpty()} · $range"
        return CloudLogsResponse(
            stored.id,
            filterLabel,
            window.from.toEpochMilli(),
            window.to.toEpochMilli(),
            result.groups,
            result.lines,
            LogAnalyzer.countByLevel(result.lines),
            LogAnalyzer.toShapes(result.lines),
            result.next,
            client.describeCounts(calls),
            client.clock(),
            request,
            provider.logsServiceName,
        )
    }

    companion object {
        private const val DEFAULT_LAST = "1h"
        private const val LIMIT_MAX = 1_000
    }
}

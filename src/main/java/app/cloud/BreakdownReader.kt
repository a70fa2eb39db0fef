/*
 * Answers a breakdown request by reading one source and counting it into labeled parts. Resources
 * are fetched from inventory and counted per group key, logs are read one page at a time and split
 * by level, source or shape, and metrics are queried and folded by metricParts. Every branch hands
 * a label-to-number map to respond, which sorts it, caps it at MAX_SLICES and stamps the total and
 * the client's clock. An unknown of value, or an unknown by for logs or metrics, ends in a 400.
 */
package app.cloud

import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudBreakdownResponse
import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.client.response.cloud.CloudSliceResponse

/**
 * Splits what a connection holds into parts: its resources (by state, service, region, kind or a
 * fact of their details), its log lines (by level, source or shape) or its metric series (by
 * resource, signal or region, see [metricParts]). The biggest parts come first; past [MAX_SLICES]
 * the rest are joined as "other".
 */
internal class BreakdownReader(
    private val client: ConnectionCalls,
    private val inventory: InventoryService,
    private val metrics: MetricsQueryService,
    private val logs: LogsClient,
) {
    suspend fun readBreakdown(request: CloudBreakdownRequest): CloudBreakdownResponse = when (request.of) {
        "resources" -> {
            val by = request.by ?: "state"
            val entries = inventory.fetchInventory(request.connection, request.service, request.region, false)
            // Each resource is paired with its inventory entry, so a key can fall back to the
            // entry's region or label.
            val resources = entries.flatMap { entry -> entry.resources.map { entry to it } }
            // Any other by is read as a details key: by=engine counts resources per
            // details["engine"], with unknown where that key is missing.
            val parts = resources.groupingBy { (entry, resource) ->
                when (by) {
                    "region" -> resource.region ?: entry.region ?: "global"
                    "kind" -> resource.kind
                    "state" -> resource.state ?: "unknown"
                    "service" -> entry.label
                    else -> resource.details[by] ?: "unknown"
                }
            }.eachCount()
            // Entries whose state is anything other than allowed are counted only for the note:
            // two such entries give "2 service reads were refused…".
            val refused = entries.count { it.state != "allowed" }
            respond(request, "Resources by $by", "pie", "resources", parts.mapValues { it.value.toDouble() },
                if (refused > 0) "$refused service reads were refused, so their resources are not counted." else null)
        }
        "logs" -> {
            val by = request.by ?: "level"
            // Without explicit log filters, the request covers only the connection and region.
            // Only one page is read, so every count covers that page alone.
            val page = logs.fetchLogs(request.logs ?: CloudLogsRequest(request.connection, region = request.region))
            val parts = when (by) {
                "level" -> page.levels.mapValues { it.value.toDouble() }
                "source" -> page.lines.groupingBy { it.source ?: "unknown" }.eachCount().mapValues { it.value.toDouble() }
                "shape" -> page.shapes.associate { it.shape to it.count.toDouble() }
                else -> throw ApiStatusException(400, "Log lines break down by level, source or shape.")
            }
            respond(request, "${page.title} by $by", "pie", "lines", parts,
                if (page.next != null) "Counted over the latest ${page.lines.size} lines; there are more." else null)
        }
        "metrics" -> {
            val by = request.by ?: "resource"
            val read = metrics.queryMetrics(request.metrics ?: CloudMetricsRequest(request.connection, region = request.region))
            // The unit is shown only when every series shares exactly one. Two distinct units, or
            // no series, leave it empty. Missing descriptions, joined with "; ", become the note.
            respond(request, "${read.title} by $by", "bar", read.series.map { it.unit }.distinct().singleOrNull().orEmpty(), metricParts(read.series, by),
                read.missing.takeIf { it.isNotEmpty() }?.joinToString("; "))
        }
        else -> throw ApiStatusException(400, "Break down resources, logs or metrics.")
    }

    private fun respond(
        request: CloudBreakdownRequest,
        title: String,
        view: String,
        unit: String,
        parts: Map<String, Double>,
        note: String?,
    ): CloudBreakdownResponse {
        val sorted = parts.map { (label, value) -> CloudSliceResponse(label, value) }.sortedWith(SliceValueDescComparator())
        val slices = if (sorted.size <= MAX_SLICES) sorted else {
            // With 15 parts, the top 11 are kept and the remaining 4 are summed into one other
            // slice, 12 in all; exactly 12 parts are kept as they are.
            sorted.take(MAX_SLICES - 1) + CloudSliceResponse("other", sorted.drop(MAX_SLICES - 1).sumOf { it.value })
        }
        // The total is the sum of the slices, so with other included it equals the sum of every
        // part.
        return CloudBreakdownResponse(request.connection, title, view, unit, slices.sumOf { it.value }, slices, note, client.clock())
    }

    companion object {
        /** The most parts shown, "other" included. */
        private const val MAX_SLICES = 12

        /**
         * Each series summed, or averaged when its statistic is not a sum, and added up by resource, signal or
         * region. Figures of different signals are never added: where the series are of several signals, a part
         * is one signal's (by signal: one resource's too), named in its label after the resource or region.
         */
        internal fun metricParts(series: List<CloudSeriesResponse>, by: String): Map<String, Double> {
            // Fixed over the whole list before the loop, so either every key gets a suffix or none
            // does.
            val several = series.distinctBy { it.signal }.size > 1
            val parts = LinkedHashMap<String, Double>()
            for (one in series) {
                val key = when (by) {
                    "resource" -> one.resource
                    "signal" -> one.label
                    "region" -> one.region ?: "global"
                    else -> throw ApiStatusException(400, "Metrics break down by resource, signal or region.")
                }
                // A sum series of 2, 3 and 5 gives 10, and any other statistic gives the mean,
                // 10/3. An empty series gives 0.0, because average() of nothing is NaN.
                val value = if (one.stat.equals("sum", ignoreCase = true)) one.values.sum() else one.values.average().takeIf { !it.isNaN() } ?: 0.0
                // With several signals and by=resource, a db1 series is keyed "db1 · " followed by
                // its label, so different signals land in different parts; merge adds up series
                // that share a key.
                parts.merge(if (!several) key else "$key · ${if (by == "signal") one.resource else one.label}", value, Double::plus)
            }
            return parts
        }
    }
}

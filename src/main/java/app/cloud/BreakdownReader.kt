package app.cloud

import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudBreakdownResponse
import com.altatix.client.response.cloud.CloudSliceResponse

/**
 * Splits what a connection holds into parts: its resources (by service, region, kind or state),
 * its log lines (by level, source or shape) or its metric series (by resource, signal or region,
 * each series summed, or averaged when its statistic is not a sum). The biggest parts come first;
 * past [MAX_SLICES] the rest are joined as "other".
 */
internal class BreakdownReader(
    private val client: CloudService2,
    private val inventory: InventoryService,
    private val metrics: MetricsQueryService,
    private val logs: LogsClient,
) {
    suspend fun readBreakdown(request: CloudBreakdownRequest): CloudBreakdownResponse = when (request.of) {
        "resources" -> {
            val by = request.by ?: "service"
            val entries = inventory.fetchInventory(request.connection, request.service, request.region, false)
            val resources = entries.flatMap { entry -> entry.resources.map { entry to it } }
            val parts = resources.groupingBy { (entry, resource) ->
                when (by) {
                    "region" -> resource.region ?: entry.region ?: "global"
                    "kind" -> resource.kind
                    "state" -> resource.state ?: "unknown"
                    "service" -> entry.label
                    else -> throw ApiStatusException(400, "Resources break down by service, region, kind or state.")
                }
            }.eachCount()
            val refused = entries.count { it.state != "allowed" }
            respond(request, "Resources by $by", "pie", "resources", parts.mapValues { it.value.toDouble() },
                if (refused > 0) "$refused service reads were refused, so their resources are not counted." else null)
        }
        "logs" -> {
            val by = request.by ?: "level"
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
            val parts = LinkedHashMap<String, Double>()
            for (series in read.series) {
                val key = when (by) {
                    "resource" -> series.resource
                    "signal" -> series.label
                    "region" -> series.region ?: "global"
                    else -> throw ApiStatusException(400, "Metrics break down by resource, signal or region.")
                }
                val value = if (series.stat.equals("sum", ignoreCase = true)) series.values.sum() else series.values.average().takeIf { !it.isNaN() } ?: 0.0
                parts.merge(key, value, Double::plus)
            }
            respond(request, "${read.title} by $by", "bar", read.series.firstOrNull()?.unit.orEmpty(), parts,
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
            sorted.take(MAX_SLICES - 1) + CloudSliceResponse("other", sorted.drop(MAX_SLICES - 1).sumOf { it.value })
        }
        return CloudBreakdownResponse(request.connection, title, view, unit, slices.sumOf { it.value }, slices, note, client.clock())
    }

    private companion object {
        /** The most parts shown, "other" included. */
        const val MAX_SLICES = 12
    }
}

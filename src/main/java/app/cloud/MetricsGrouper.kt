/*
 * Turns board panels into as few metric requests as possible and maps shared responses back to
 * single panels. Panels with a metric each build their own request, and panels whose requests are
 * equal share one group. Panels without a metric are grouped by connection and region, then packed
 * in order into RequestBucket instances so that each bucket's signal count times resource count
 * stays within the limit; each bucket becomes one request. applyToResponse narrows a shared
 * response to one panel's signals, resources and region, and buildPanelRequest builds one panel's
 * request on its own.
 */
package app.cloud

import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.response.cloud.CloudMetricsResponse
import com.altatix.cloud.board.MetricsGroup

/** Panel → request planning for metric boards. */
internal object MetricsGrouper {

    /**
     * Collects panel titles plus the union of their signals and resources; the LinkedHashSet
     * fields drop repeats and keep first-seen order.
     */
    internal class RequestBucket {
        val titles: MutableList<String> = mutableListOf()
        val signals: LinkedHashSet<String> = linkedSetOf()
        val resources: LinkedHashSet<String> = linkedSetOf()

        fun fitsLimit(spec: MetricsPanelSpec, limit: Int): Boolean {
            // The check uses the size of the unions, so repeated entries cost nothing: a bucket
            // with 3 signals and 4 resources, given one new signal and one known resource, gives
            // 4×4 = 16, which fits a limit of 60.
            val nextSignals = signals + spec.signals
            val nextResources = resources + spec.resources
            return nextSignals.size * nextResources.size <= limit
        }

        fun add(title: String, spec: MetricsPanelSpec) {
            titles += title
            signals += spec.signals
            resources += spec.resources
        }
    }

    /** Plans as few underlying metric requests as possible while keeping each signal×resource product within the limit. */
    fun groupPanels(
        panels: List<Pair<String, MetricsPanelSpec>>,
        window: CloudBoardWindow,
        baseline: Boolean,
        limit: Int = 60,
    ): List<MetricsGroup> {
        // Merging depends on CloudMetricsRequest equality: panels whose built requests are equal
        // share one group, and titles stay in panel order.
        val metricGroups = linkedMapOf<CloudMetricsRequest, MutableList<String>>()
        panels.filter { (_, spec) -> spec.metric != null }.forEach { (title, spec) ->
            val request = buildMetricRequest(spec, window, baseline)
            metricGroups.getOrPut(request) { mutableListOf() } += title
        }

        // A null region is its own key, so panels with and without a region on the same connection
        // never share a request.
        val connectionGroups = linkedMapOf<Pair<String, String?>, MutableList<Pair<String, MetricsPanelSpec>>>()
        panels.filter { (_, spec) -> spec.metric == null }.forEach { panel ->
            connectionGroups.getOrPut(panel.second.connection to panel.second.region) { mutableListOf() } += panel
        }

        val connectionResults = buildList {
            for ((connection, ownerPanels) in connectionGroups) {
                val buckets = buildList<RequestBucket> {
                    for ((title, spec) in ownerPanels) {
                        // Only the newest bucket is tried, so a panel that does not fit opens a
                        // new bucket even if an earlier one has room. A panel that alone exceeds
                        // the limit still gets its own bucket, because a new bucket always takes
                        // the panel.
                        val bucket = lastOrNull()
                        if (bucket != null && bucket.fitsLimit(spec, limit)) bucket.add(title, spec)
                        else add(RequestBucket().also { it.add(title, spec) })
                    }
                }

                for (bucket in buckets) {
                    val request = CloudMetricsRequest(
                        connection = connection.first,
                        signals = bucket.signals.toList().sorted(),
                        resources = bucket.resources.toList().sorted(),
                        region = connection.second,
                        last = window.last,
                        from = PanelValidator.fromTime(window),
                        to = PanelValidator.toTime(window),
                        baseline = baseline,
                    )
                    add(MetricsGroup(request, bucket.titles))
                }
            }
        }

        // Connection-based groups come first, followed by metric groups.
        return connectionResults + metricGroups.map { (request, groupTitles) -> MetricsGroup(request, groupTitles) }
    }

    /** Filters a grouped response back down to one requested panel. */
    fun applyToResponse(
        spec: MetricsPanelSpec,
        response: CloudMetricsResponse,
        request: CloudMetricsRequest,
    ): CloudMetricsResponse {
        // A metric panel's request was not shared with other specs, so its response is kept whole
        // and only the request is replaced.
        if (spec.metric != null) return response.copy(request = request)

        val series = response.series.filter { item ->
            item.signal in spec.signals &&
                matchesResource(spec, item.resource) &&
                (spec.region == null || item.region == null || item.region == spec.region)
        }
        // A missing entry is kept if it has the form "signal:…", or "signal resource:…" where the
        // resource part passes matchesResource.
        val missing = response.missing.filter { item ->
            spec.signals.any { signal ->
                item.startsWith("$signal:") ||
                    (item.startsWith("$signal ") && matchesResource(spec, item.removePrefix("$signal ").substringBefore(':')))
            }
        }
        // Labels of known signals, with unknown ids dropped, are joined to the text after the last
        // " · " in the shared title.
        val title = "${spec.signals.mapNotNull { SignalRegistry.findById(it)?.label }.distinct().joinToString(", ")} · ${response.title.substringAfterLast(" · ")}"
        return response.copy(title = title, series = series, missing = missing, request = request)
    }

    /**
     * Uses a case-insensitive substring match, so a panel resource "web" matches "Web-01".
     */
    private fun matchesResource(spec: MetricsPanelSpec, resource: String): Boolean =
        spec.resources.any { resource.contains(it, ignoreCase = true) }

    fun buildPanelRequest(
        spec: MetricsPanelSpec,
        window: CloudBoardWindow,
        baseline: Boolean,
    ): CloudMetricsRequest = if (spec.metric != null) {
        buildMetricRequest(spec, window, baseline)
    } else {
        CloudMetricsRequest(
            connection = spec.connection,
            signals = spec.signals,
            resources = spec.resources,
            region = spec.region,
            last = window.last,
            from = PanelValidator.fromTime(window),
            to = PanelValidator.toTime(window),
            baseline = baseline,
        )
    }

    private fun buildMetricRequest(
        spec: MetricsPanelSpec,
        window: CloudBoardWindow,
        baseline: Boolean,
    ): CloudMetricsRequest = CloudMetricsRequest(
        connection = spec.connection,
        namespace = spec.namespace,
        metric = spec.metric,
        stat = spec.stat,
        dimensions = spec.dimensions,
        resources = spec.resources,
        region = spec.region,
        last = window.last,
        from = PanelValidator.fromTime(window),
        to = PanelValidator.toTime(window),
        baseline = baseline,
    )
}

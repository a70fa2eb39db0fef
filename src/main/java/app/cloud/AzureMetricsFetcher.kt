package app.cloud

import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.metrics.AzureMetric
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.provider.rest.RestAnswer
import tools.jackson.databind.JsonNode
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant

/**
 * Fetches Azure Monitor metrics.
 *
 * Each Azure Monitor signal names its resource type and metric in its source.
 * The fetcher lists every resource of that type in the subscription, and the
 * signals asked of one resource go out in a single request — Azure Monitor
 * takes several metric names and aggregations per call.
 *
 * The caller hands in a `() -> String` that returns the access token, and the
 * exception to raise on a failed request.
 */
internal class AzureMetricsFetcher(
    private val client: RestClient,
    private val tokenProvider: () -> String,
    private val subscriptionId: String,
    private val errorFactory: (RestAnswer) -> CodedException,
) {

    fun queryMetrics(query: MetricsQuery, log: (String) -> Unit): MetricsResult {
        val errors = mutableListOf<String>()

        // One pass answers for every signal: each source names its own
        // resource type, so the distinct types are the distinct requests to make.
        val byType = query.signals.groupBy { signal ->
            (signal.source as? AzureMetric)?.resourceType
                ?: throw CodedException(400, "${signal.id} is not an Azure Monitor signal.")
        }
        val matched = byType.flatMap { (resourceType, sigs) ->
            val resources = listResources(resourceType, log)
                .filter { (_, name, location) ->
                    (query.resources.isEmpty() || query.resources.any { name.contains(it, ignoreCase = true) }) &&
                            (query.region.isBlank() || location.equals(query.region.replace(" ", ""), ignoreCase = true))
                }
            if (resources.isEmpty()) {
                sigs.forEach { errors += "${it.id}: no $resourceType in subscription $subscriptionId${it.whyMissing?.let { reason -> " ($reason)" } ?: ""}" }
            }
            resources.map { it to sigs }
        }
        // The cap counts resources times signals, e.g. 7 resources with 9 signals makes 63 and is
        // refused before any metrics request is made.
        if (matched.sumOf { it.second.size } > 60) {
            throw CodedException(400, "${matched.sumOf { it.second.size }} series match; a chart shows at most 60. Name the resources.")
        }

        val series = mutableListOf<CloudSeriesResponse>()
        for ((resource, sigs) in matched) {
            val (id, name, region) = resource
            val values = fetchSeries(id, sigs, query.from, query.to, query.period, log)
            // The baseline is the same window one day earlier, which doubles the requests per
            // resource.
            val baseline = if (query.baseline) fetchSeries(id, sigs, query.from.minus(BASELINE_OFFSET), query.to.minus(BASELINE_OFFSET), query.period, log) else emptyMap()
            for (signal in sigs) {
                val pts = values[signal.id] ?: emptyList()
                val prev = baseline[signal.id] ?: emptyList()
                val summary = MetricSummarizer.summarize(
                    signal, name, pts.map { it.first }, pts.map { it.second },
                    prev.map { it.second }, query.period,
                )
                // Shift baseline points forward so the overlay lines up.
                series.add(
                    CloudSeriesResponse(
                        signal.id, signal.label, name, region, signal.unit, signal.stat,
                        pts.map { it.first }, pts.map { it.second },
                        prev.map { it.first + BASELINE_OFFSET.toMillis() }, prev.map { it.second },
                        summary, signal.icon,
                    ),
                )
            }
        }

        // Surface resources that came back empty rather than silently charting nothing.
        for (s in series.filter { it.values.isEmpty() }) {
            // This also covers a signal whose metric was missing from the response.
            errors += "${s.signal} ${s.resource}: no points in the window"
        }
        return MetricsResult(series, errors, emptyList())
    }

    /**
     * Every resource of one type in the subscription, following up to 50
     * pages. Each comes back as its full resource id (to build the metrics URL
     * from), its display name (to match and label by) and its region.
     */
    private fun listResources(resourceType: String, log: (String) -> Unit): List<Triple<String, String, String>> {
        var next: String? = "https://management.azure.com/subscriptions/$subscriptionId/resources" +
            "?api-version=2021-04-01&%24filter=${urlEncode("resourceType eq '$resourceType'")}"
        val out = mutableListOf<Triple<String, String, String>>()
        var pages = 0
        // The post-increment caps this at 50 requests; any resources after the fiftieth page are
        // not listed. A missing or blank nextLink ends the loop sooner.
        while (next != null && pages++ < 50) {
            log("GET resources")
            // The token is requested again for every call.
            val answer = client.get(next, tokenProvider())
            if (!answer.ok) throw errorFactory(answer)
            answer.json?.get("value")?.forEach { r ->
                val id = r["id"].asString()
                out.add(Triple(id, r["name"].asString(), r["location"]?.asString().orEmpty()))
            }
            next = answer.json?.get("nextLink")?.asString()?.takeIf { it.isNotBlank() }
        }
        return out
    }

    /**
     * The series for one resource: every signal's points, keyed by signal id
     * and sorted by timestamp. All signals asked of one resource go out in a
     * single call.
     */
    private fun fetchSeries(
        resourceId: String,
        signals: List<Signal>,
        from: Instant,
        to: Instant,
        period: Int,
        log: (String) -> Unit,
    ): Map<String, List<Pair<Long, Double>>> {
        // All metric names and their distinct aggregations go out in one request.
        val metrics = signals.associateWith { (it.source as AzureMetric) }
        val names = metrics.values.joinToString(",") { it.metric }
        // Each aggregation is asked for once, e.g. "Average,Maximum", and every point returns all
        // of them.
        val aggregations = metrics.values.map { it.aggregation }.distinct().joinToString(",")
        val url = "https://management.azure.com$resourceId/providers/Microsoft.Insights/metrics" +
            "?api-version=2023-10-01&metricnames=${urlEncode(names)}" +
            "&aggregation=${urlEncode(aggregations)}" +
            "&interval=${toIsoInterval(period)}" +
            "&timespan=${urlEncode("$from/$to")}"
        log("GET Microsoft.Insights/metrics")
        val answer = client.get(url, tokenProvider())
        if (!answer.ok) throw errorFactory(answer)

        // Each entry of the value array is one metric; pick out the aggregation
        // its signal asked for and sort the points by time.
        return answer.json?.get("value")?.flatMap { metric ->
            val name = metric["name"]?.get("value")?.asString() ?: return@flatMap emptyList()
            // Names match case-insensitively, and every signal with this metric name reads the
            // entry, each for the aggregation it asked for.
            metrics.filterValues { it.metric.equals(name, ignoreCase = true) }.map { (signal, source) ->
                // Response fields are lower camel case, so "Average" is read from "average".
                val field = source.aggregation.replaceFirstChar { it.lowercase() }
                val points = metric["timeseries"]?.flatMap { series ->
                    series["data"]?.mapNotNull { point ->
                        val value = point[field]?.takeUnless { it.isNull }?.asDouble() ?: return@mapNotNull null
                        Instant.parse(point["timeStamp"].asString()).toEpochMilli() to value * signal.scale
                    } ?: emptyList()
                }?.sortedBy { it.first } ?: emptyList()
                signal.id to points
            }
        }?.toMap() ?: emptyMap()
    }

    /** The Azure Monitor grain used for a period of [seconds]. */
    private fun toIsoInterval(seconds: Int): String = when {
        // This is the largest grain not longer than the period: 600 seconds gives PT5M and 299
        // gives PT1M.
        seconds < 300 -> "PT1M"
        seconds < 900 -> "PT5M"
        seconds < 3600 -> "PT15M"
        seconds < 86400 -> "PT1H"
        else -> "P1D"
    }

    /**
     * URLEncoder form-encodes spaces as '+', and a literal '+' comes out as %2B, so this swap only
     * turns spaces into %20, as the filter's spaces need.
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    private companion object {
        private val BASELINE_OFFSET = Duration.ofDays(1)
    }

}

/*
 * Reads Cloud Monitoring time series for each signal of a MetricsQuery and turns them into
 * CloudSeriesResponse chart series with summaries. query walks the signals and calls fetchSeries
 * for the requested window. When a baseline is asked for, it calls fetchSeries again for the same
 * window one day earlier and pairs the two results by resource key. fetchSeries builds the
 * timeSeries filter and aggregation parameters, then pages through the answers, taking a token
 * from tokenSupplier for each request. It groups the points per resource through resourceKey and
 * readPointValue. Failed answers are thrown via errorFactory, while signals that return no data
 * become error strings instead.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.metrics.GcpMetric
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.provider.rest.RestAnswer
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import kotlin.text.Charsets
import tools.jackson.databind.JsonNode

/**
 * Pages GCP Monitoring `timeSeries` for one or more [Signal]s and shapes
 * the result into chart series. The access token and the mapping of failed
 * answers to errors are injected as lambdas.
 */
internal class MetricsSeriesFetcher(
    private val client: RestClient,
    private val tokenSupplier: () -> String,
    private val projectId: String,
    private val errorFactory: (RestAnswer) -> CodedException,
) {

    /** Runs [query] across every signal and returns one series per matching
     * resource. [onRequest] is told about each request before it is sent. */
    fun query(query: MetricsQuery, onRequest: (String) -> Unit): MetricsResult {
        // Holds one message per signal that had no matching series; these are returned alongside
        // the series and do not stop the remaining signals.
        val errors = mutableListOf<String>()
        val series = mutableListOf<CloudSeriesResponse>()
        for (signal in query.signals) {
            // Only Cloud Monitoring signals can be read here; any other source is rejected.
            val source = signal.source as? GcpMetric
                ?: throw CodedException(400, "${signal.id} is not a Cloud Monitoring signal.")
            // An empty resources list keeps every series. Otherwise a key is kept if it contains
            // any requested name, ignoring case, so "web" keeps both "web-1" and "Web-2".
            val current = fetchSeries(source, signal, query.from, query.to, query.period, onRequest)
                .filter { (key, _) ->
                    query.resources.isEmpty() || query.resources.any { key.contains(it, ignoreCase = true) }
                }
            if (current.isEmpty()) {
                // When whyMissing is set, it is appended in parentheses; when it is null, the
                // suffix is an empty string.
                val cause = signal.whyMissing?.let { " ($it)" }.orEmpty()
                errors += "${signal.id}: nothing in project $projectId reports it$cause"
            }
            // The baseline is fetched only when it was requested and the current window matched
            // something, so an empty signal costs no second round of requests.
            val baselineByKey =
                if (query.baseline && current.isNotEmpty()) {
                    fetchSeries(
                        source,
                        signal,
                        query.from.minus(BASELINE_OFFSET),
                        query.to.minus(BASELINE_OFFSET),
                        query.period,
                        onRequest,
                    ).toMap()
                } else {
                    emptyMap()
                }
            for ((key, points) in current) {
                val base = baselineByKey[key]
                // Baseline timestamps are moved forward by one day (86,400,000 ms) so that they
                // share the current axis; a point from yesterday at 09:00 plots at today's 09:00.
                // A resource missing from the baseline gets empty baseline lists.
                val baselineTs = base?.map { it.first + BASELINE_OFFSET.toMillis() }.orEmpty()
                val baselineVals = base?.map { it.second }.orEmpty()
                val ts = points.map { it.first }
                val vals = points.map { it.second }
                series +=
                    CloudSeriesResponse(
                        signal.id,
                        signal.label,
                        key,
                        null,
                        signal.unit,
                        signal.stat,
                        ts,
                        vals,
                        baselineTs,
                        baselineVals,
                        MetricSummarizer.summarize(
                            signal = signal,
                            name = key,
                            timestamps = ts,
                            values = vals,
                            previous = baselineVals,
                            periodSeconds = query.period,
                        ),
                        signal.icon,
                    )
            }
        }
        // The limit is checked only after every signal is fetched and counts series across all
        // signals, so two signals with 31 resources each give 62 and throw.
        if (series.size > MAX_SERIES) {
            throw CodedException(
                400,
                "${series.size} series match; a chart shows at most $MAX_SERIES. Name the resources.",
            )
        }
        return MetricsResult(series, errors, emptyList())
    }

    /**
     * GETs one metric over a window and groups the points by resource,
     * following page tokens for at most 50 pages.
     */
    private fun fetchSeries(
        metric: GcpMetric,
        signal: Signal,
        from: Instant,
        to: Instant,
        period: Int,
        onRequest: (String) -> Unit,
    ): List<Pair<String, List<Pair<Long, Double>>>> {
        // For type x and filter `resource.type = y`, this yields `metric.type = "x" AND
        // resource.type = y`. A null filter leaves only the type clause.
        val filter =
            listOfNotNull("metric.type = \"${metric.type}\"", metric.filter)
                .joinToString(" AND ")
        // linkedMapOf keeps insertion order, so the query string lists the parameters in this
        // order on every page.
        val params =
            linkedMapOf(
                "filter" to filter,
                "interval.startTime" to from.toString(),
                "interval.endTime" to to.toString(),
                "aggregation.alignmentPeriod" to "${period}s",
                "aggregation.perSeriesAligner" to metric.aligner,
            )
        // A cross-series reducer is only sent together with a group-by on the resource label, so
        // the combined series stay keyed by that label's value.
        metric.reducer?.let {
            params["aggregation.crossSeriesReducer"] = it
            params["aggregation.groupByFields"] = "resource.labels.${metric.resourceLabel}"
        }
        // A LinkedHashMap keeps resources in first-seen order, and points for a resource that
        // reappears on a later page are appended to the same list.
        val byResource = LinkedHashMap<String, MutableList<Pair<Long, Double>>>()
        var pageToken: String? = null
        var page = 0
        do {
            onRequest("GET monitoring/v3/timeSeries")
            // The pageToken parameter is absent on the first request and is added only after an
            // answer supplies one.
            val pageParams = params + listOfNotNull(pageToken?.let { "pageToken" to it })
            // Only the values are URL-encoded; the parameter names are written as they stand.
            val query = pageParams.entries.joinToString("&") { (k, v) -> "$k=${v.urlEncode()}" }
            val answer =
                client.get(
                    "https://monitoring.googleapis.com/v3/projects/${projectId.urlEncode()}/timeSeries?$query",
                    tokenSupplier(),
                )
            // Any failed page aborts the whole fetch, and the points gathered from earlier pages
            // are discarded.
            if (!answer.ok) throw errorFactory(answer)
            // A missing JSON body ends the paging and returns whatever was grouped so far.
            val body = answer.json ?: break
            for (ts in body.get("timeSeries") ?: emptyList()) {
                val resourceName = resourceKey(ts, metric.resourceLabel)
                val pts = byResource.getOrPut(resourceName) { mutableListOf() }
                for (point in ts.get("points") ?: emptyList()) {
                    // Points with no readable value are skipped rather than recorded as zero.
                    val v = readPointValue(point.get("value")) ?: continue
                    val endMillis =
                        Instant.parse(point.get("interval").get("endTime").asString()).toEpochMilli()
                    // Each point is placed at its interval end time and multiplied by the signal's
                    // scale.
                    pts += endMillis to (v * signal.scale)
                }
            }
            // A missing or blank nextPageToken ends the loop, and the page counter caps one call
            // at 50 requests.
            pageToken = body.get("nextPageToken")?.asString()?.takeIf { it.isNotBlank() }
            page++
        } while (pageToken != null && page < 50)
        // Points are sorted by timestamp because pages and series can deliver them out of order.
        return byResource.map { (s, pts) -> s to pts.sortedBy { it.first } }
    }

    /** Resolves the per-series key: the wanted resource label, else the wanted
     * metric label, else all resource label values joined by "/", else "?". */
    private fun resourceKey(node: JsonNode, wanted: String): String =
        node.get("resource")?.get("labels")?.get(wanted)?.asString()
            ?: node.get("metric")?.get("labels")?.get(wanted)?.asString()
            ?: node.get("resource")?.get("labels")?.properties()
                ?.joinToString("/") { "${it.value.asString()}" }
            ?: "?"

    /**
     * Tries doubleValue first, then int64Value (which JSON carries as a string, so it is parsed),
     * then the mean of a distribution. It returns null when none of these parse.
     */
    private fun readPointValue(value: JsonNode?): Double? =
        value?.get("doubleValue")?.asDouble()
            ?: value?.get("int64Value")?.asString()?.toDoubleOrNull()
            ?: value?.get("distributionValue")?.get("mean")?.asDouble()

    private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8)

    private companion object {
        // The cap applies to the combined series of one query across all of its signals.
        const val MAX_SERIES: Int = 60
        // Baseline windows are shifted back by this amount, and their timestamps are shifted
        // forward by the same amount.
        val BASELINE_OFFSET: Duration = Duration.ofDays(1)
    }
}

/*
 * Turns a metrics query into chart series from CloudWatch. For each signal it resolves a region,
 * lists the metrics whose dimensions fit the signal, and keeps those whose resource name matches
 * the query. It then groups the matches by region and fetches each group's points, plus a baseline
 * one day earlier when asked. It builds a response and a summary per series. The onCall callback
 * gets an operation name for each ListMetrics page and each GetMetricData response page.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.metrics.AwsMetric
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.metrics.Signal
import java.time.Duration
import java.time.Instant
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.cloudwatch.model.Dimension
import software.amazon.awssdk.services.cloudwatch.model.DimensionFilter
import software.amazon.awssdk.services.cloudwatch.model.Metric
import software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery
import software.amazon.awssdk.services.cloudwatch.model.ScanBy

/**
 * Pulls metrics from CloudWatch. Finds which dimension sets report each signal's metric, fetches the
 * window's data and, when asked, the same window one day earlier, and builds a
 * [MetricSummarizer.summarize] line per series.
 */
object CloudWatchMetrics {

    /**
     * Used twice: to move the baseline window back and to move its timestamps forward again, so
     * both uses stay in step.
     */
    private val baselineOffset: Duration = Duration.ofDays(1)

    /**
     * Throws CodedException 400 when a signal has no AwsMetric source or when more than 60 series
     * match. getClient may be called several times for the same region.
     */
    fun queryMetrics(
        getClient: (region: String) -> CloudWatchClient,
        query: MetricsQuery,
        onCall: (String) -> Unit,
    ): MetricsResult {
        val warnings = mutableListOf<String>()
        val matched = mutableListOf<Triple<Signal, String, Metric>>()

        for (signal in query.signals) {
            // A region set on the signal wins over the query's region.
            val region = awsMetric(signal).region ?: query.region
            val client = getClient(region)
            // An empty resource list keeps every metric; otherwise one case-insensitive substring
            // hit is enough, so "api" matches the resource "Prod-API/eu".
            val found =
                listMatchingMetrics(client, signal, onCall).filter { m ->
                    query.resources.isEmpty() ||
                        query.resources.any { r -> signal.resourceName(m).contains(r, ignoreCase = true) }
                }
            if (found.isEmpty()) {
                val why = signal.whyMissing?.let { " ($it)" } ?: ""
                warnings += "${signal.id}: no resource reports it in $region$why"
            }
            found.forEach { matched += Triple(signal, region, it) }
        }

        // This check runs before any GetMetricData call, so an over-wide query fetches no data;
        // the hint lists at most 20 distinct names.
        if (matched.size > 60) {
            val names = matched.map { (s, _, m) -> s.resourceName(m) }.distinct().take(20).joinToString()
            throw CodedException(400, "${matched.size} series match; a chart shows at most 60. Name the resources ($names…) or fewer signals.")
        }

        val responses = mutableListOf<CloudSeriesResponse>()
        // groupBy keeps first-seen region order, and each region's series share one client and one
        // batch of data queries.
        for ((region, set) in matched.groupBy { it.second }) {
            val client = getClient(region)
            val signalMetrics = set.map { (s, _, m) -> s to m }
            val data = fetchDataPoints(client, signalMetrics, query.from, query.to, query.period, onCall)
            // Both maps are keyed by position in set, which is why set's index i is used below to
            // read them.
            val baseline = if (query.baseline) fetchDataPoints(client, signalMetrics, query.from.minus(baselineOffset), query.to.minus(baselineOffset), query.period, onCall) else emptyMap()

            // A series that got no result back falls back to empty lists instead of failing.
            set.forEachIndexed { i, (signal, _, metric) ->
                val (ts, vals) = data[i] ?: (emptyList<Long>() to emptyList())
                // Baseline points are shifted forward so they line up with the current window.
                val (bTs, bVals) = baseline[i]?.let { (it.first.map { t -> t + baselineOffset.toMillis() }) to it.second } ?: (emptyList<Long>() to emptyList())
                val resourceName = signal.resourceName(metric)
                responses += CloudSeriesResponse(
                    signal.id, signal.label, resourceName, region,
                    signal.unit, signal.stat,
                    ts, vals, bTs, bVals,
                    MetricSummarizer.summarize(signal, resourceName, ts, vals, bVals, query.period),
                    signal.icon,
                )
            }
        }
        // whyMissing is looked up again through the registry by signal id; an unknown id adds no
        // suffix.
        responses.filter { it.values.isEmpty() }.forEach { warnings += "${it.signal} ${it.resource}: no points in the window${findSignal(it.signal)?.whyMissing?.let { w -> " ($w)" } ?: ""}" }
        return MetricsResult(responses, warnings, emptyList())
    }

    /**
     * Returns null when the registry has no signal with that id.
     */
    private fun findSignal(id: String): Signal? = SignalRegistry.findById(id)

    /**
     * Metrics of the signal's namespace and name whose dimension names are exactly the signal's,
     * one per distinct set of dimension values.
     */
    private fun listMatchingMetrics(client: CloudWatchClient, signal: Signal, onCall: (String) -> Unit): List<Metric> {
        // A dimension with a fixed value is filtered on name and value; the others only on name.
        val source = awsMetric(signal)
        val all =
            client.listMetricsPaginator { builder ->
                builder.namespace(source.namespace).metricName(source.metric)
                    .dimensions(
                        source.dimensions.map { name ->
                            DimensionFilter.builder().name(name).apply { source.fixed[name]?.let { value(it) } }.build()
                        },
                    )
            }
                .flatMap { page ->
                    onCall("cloudwatch:ListMetrics")
                    page.metrics()
                }
        // ListMetrics also returns metrics that carry extra dimensions, so only an exact name-set
        // match is kept: signal dimensions {A} drop a metric with {A, B}. The distinct key sorts
        // by name, so the same values listed in another order count once.
        return all
            .filter { m -> m.dimensions().map { it.name() }.toSet() == source.dimensions.toSet() }
            .distinctBy { m -> m.dimensions().sortedBy { it.name() }.joinToString { "${it.name()}=${it.value()}" } }
    }

    /**
     * Only AwsMetric sources can be queried here.
     */
    private fun awsMetric(signal: Signal): AwsMetric =
        signal.source as? AwsMetric ?: throw CodedException(400, "${signal.id} is not a CloudWatch signal.")

    /**
     * Returns time-sorted timestamps (epoch ms) and scaled values keyed by index into
     * signalMetrics; an index with no result is absent.
     */
    private fun fetchDataPoints(client: CloudWatchClient, signalMetrics: List<Pair<Signal, Metric>>, from: Instant, to: Instant, period: Int, onCall: (String) -> Unit): Map<Int, Pair<List<Long>, List<Double>>> {
        val byIndex = HashMap<Int, Pair<MutableList<Long>, MutableList<Double>>>()
        // Each GetMetricData request carries at most 500 queries.
        for (chunk in signalMetrics.indices.chunked(500)) {
            val queries =
                chunk.map { i ->
                    val (signal, metric) = signalMetrics[i]
                    // The id carries the list index so results can be mapped back; CloudWatch ids
                    // must start with a lowercase letter.
                    MetricDataQuery.builder().id("m$i").returnData(true)
                        .metricStat { s ->
                            s.metric(
                                Metric.builder().namespace(metric.namespace()).metricName(metric.metricName())
                                    .dimensions(metric.dimensions().map { d -> Dimension.builder().name(d.name()).value(d.value()).build() })
                                    .build(),
                            ).period(period).stat(signal.stat)
                        }
                        .build()
                }
            // One query id can appear in several response pages, so points are appended to its
            // slot rather than replaced.
            client.getMetricDataPaginator { it.metricDataQueries(queries).startTime(from).endTime(to).scanBy(ScanBy.TIMESTAMP_ASCENDING) }.forEach { response ->
                onCall("cloudwatch:GetMetricData")
                response.metricDataResults().forEach { result ->
                    val i = result.id().removePrefix("m").toInt()
                    // Each value is multiplied by the signal's scale: with scale 0.001, 2500
                    // becomes 2.5.
                    val scale = signalMetrics[i].first.scale
                    val slot = byIndex.getOrPut(i) { mutableListOf<Long>() to mutableListOf() }
                    slot.first += result.timestamps().map { t -> t.toEpochMilli() }
                    slot.second += result.values().map { v -> v * scale }
                }
            }
        }
        // Zipping before sorting keeps each timestamp paired with its value; zip drops any
        // unpaired tail.
        return byIndex.mapValues { (_, tv) -> tv.first.zip(tv.second).sortedBy { (ms, _) -> ms }.let { sorted -> sorted.map { it.first } to sorted.map { it.second } } }
    }

    /**
     * Values of the signal's non-fixed dimensions joined by "/"; falls back to all dimension values,
     * then to the metric name.
     */
    private fun Signal.resourceName(metric: Metric): String =
        awsMetric(this).dimensions
            .filter { !awsMetric(this).fixed.containsKey(it) }
            .mapNotNull { name -> metric.dimensions().firstOrNull { it.name() == name }?.value() }
            .joinToString("/")
            .ifEmpty { metric.dimensions().joinToString("/") { it.value() }.ifEmpty { metric.metricName() } }
}

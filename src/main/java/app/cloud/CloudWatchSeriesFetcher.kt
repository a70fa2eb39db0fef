/*
 * Turns CloudWatch-backed signals into hourly series, one per matching dimension combination in a
 * region. ListMetrics first expands each signal into combos, keeping only those with exactly the
 * signal's dimension names and a key that passes the filters. GetMetricData then fetches all
 * combos together in batches. Points are collected by combo index and sorted into series. onCall
 * runs once per response page of each API, so it counts pages, not combos.
 */
package app.cloud

import com.altatix.cloud.metrics.AwsMetric
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.usage.HourlySeries
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.cloudwatch.model.DimensionFilter
import software.amazon.awssdk.services.cloudwatch.model.Metric
import software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery
import software.amazon.awssdk.services.cloudwatch.model.ScanBy
import java.time.Instant

/**
 * Queries CloudWatch for hourly metric time-series data.
 *
 * Discovers available metric dimension combinations via ListMetrics, then fetches
 * hourly data points via GetMetricData (SDK paginator).
 */
internal object CloudWatchSeriesFetcher {
    /**
     * A signal whose source is not an AwsMetric aborts the whole call with a 400 CodedException.
     */
    fun fetchSeries(
        client: CloudWatchClient,
        region: String,
        signals: List<Signal>,
        filters: Set<String>,
        start: Instant,
        end: Instant,
        onCall: (String) -> Unit,
    ): List<HourlySeries> =
        signals.flatMap { signal ->
            val metric =
                signal.source as? AwsMetric
                    ?: throw CodedException(400, "${signal.id} is not a CloudWatch signal.")
            // ListMetrics matches by dimension name only, so metrics carrying extra dimensions are
            // dropped by the exact-set check below.
            client.listMetricsPaginator { builder ->
                builder
                    .namespace(metric.namespace)
                    .metricName(metric.metric)
                    .dimensions(metric.dimensions.map { DimensionFilter.builder().name(it).build() })
            }.asSequence().flatMap { response ->
                onCall("cloudwatch:ListMetrics")
                response.metrics()
            }.filter { m ->
                m.dimensions().map { it.name() }.toSet() == metric.dimensions.toSet()
            }.map { m ->
                Triple(signal, m, metric.dimensions.mapNotNull { key -> m.dimensions().firstOrNull { it.name() == key }?.value() }.joinToString("/"))
            }.filter { (_, _, key) ->
                key in filters || key.substringBefore('/') + "/*" in filters
            }.distinctBy { (_, _, key) -> key }.toList()
        }.let { combos ->
            val acc = HashMap<Int, MutableList<Pair<Instant, Double>>>()
            // For example, 1,200 combos give batches of 500, 500 and 200.
            combos.indices.chunked(500).forEach { batch ->
                // Query ids carry the combo index so results can be mapped back.
                val queries = batch.map { idx ->
                    val (signal, m, _) = combos[idx]
                    MetricDataQuery.builder()
                        .id("m$idx")
                        .metricStat { stat ->
                            stat.metric(Metric.builder().namespace(m.namespace()).metricName(m.metricName()).dimensions(m.dimensions()).build())
                                .period(3600)
                                .stat(signal.stat)
                        }
                        .returnData(true)
                        .build()
                }
                // A query's points can span several pages, so they are appended per index rather
                // than replaced.
                client.getMetricDataPaginator { r ->
                    r.metricDataQueries(queries).startTime(start).endTime(end).scanBy(ScanBy.TIMESTAMP_ASCENDING)
                }.forEach { response ->
                    onCall("cloudwatch:GetMetricData")
                    for (r in response.metricDataResults()) {
                        // An id such as "m42" maps back to combo index 42.
                        val idx = r.id().removePrefix("m").toInt()
                        val data = acc.getOrPut(idx) { mutableListOf() }
                        // Values are scaled by the signal's scale and paired with timestamps by
                        // position.
                        data.addAll(r.timestamps().zip(r.values()) { ts, v -> ts to v * combos[idx].first.scale })
                    }
                }
            }
            // Combos with no returned points still yield a series with empty lists.
            combos.mapIndexed { idx, (signal, _, key) ->
                val sorted = acc[idx].orEmpty().sortedWith { a, b -> a.first.compareTo(b.first) }
                HourlySeries(signal.id, key, region, sorted.map { it.first.toEpochMilli() }, sorted.map { it.second })
            }
        }
}

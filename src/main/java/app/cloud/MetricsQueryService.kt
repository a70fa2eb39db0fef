/*
 * Turns a metrics request into signals, a time window and a list of regions, then runs one
 * provider query per region inside a labelled call and merges the results into one response. Every
 * streamed part goes both into a shared queue, which is later passed to describeCounts for the
 * response, and to the consumer. The same deduplication of series feeds both the response and the
 * call summary.
 */
package app.cloud

import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudMetricsResponse
import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.metrics.Window
import com.altatix.cloud.provider.capability.Capability

import java.net.HttpURLConnection
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Metric series for the shared request shape, served by whichever provider is connected
 * ([Capability.METRICS]) - window resolution, signal resolution and region fan-out. Each query is
 * interruptible, so cancelling the collection call cancels the in-flight provider request.
 */
internal class MetricsQueryService(private val client: ConnectionCalls) {
  /** Metric series, read through whichever cloud is connected. */
  suspend fun queryMetrics(request: CloudMetricsRequest): CloudMetricsResponse {
    // The connection and the METRICS capability are checked first, so an unsupported provider
    // fails before any signal lookup.
    val connection = client.findConnection(request.connection)
    val provider = client.requireCapability(connection, Capability.METRICS)
    request.region?.let { client.checkRegion(it) }
    val signals = resolveSignals(request, provider.id)
    val window = Window.fromRange(
      request.last,
      request.from,
      request.to,
      Instant.ofEpochMilli(client.clock()),
    )
    // Without regional metrics there is nothing to fan out over: one query for the requested region, or an empty one.
    val regions = when {
      // In the other branch, an explicit region comes first, then the connection's regions, then
      // the provider default. If none of these exist, the list is empty and no query is built.
      !provider.hasRegionalMetrics() -> listOf(request.region ?: "")
      else -> request.region?.let { listOf(it) }
        ?: connection.regions.ifEmpty { listOfNotNull(provider.defaultRegion) }
    }
    // A concurrent queue, because parts are added from the IO dispatcher inside the blocking call.
    val sink = ConcurrentLinkedQueue<String>()
    val results = client.callWithLabel(
      provider, connection, request.region, "metrics", operationOf, summary = ::describeSeries,
    ) { session, consume ->
      val operation = client.requireResult(session.metricsOperation(), provider, Capability.METRICS)
      // Regions are queried one after another, and the results keep the order of the regions.
      regions.map { region ->
        val query = MetricsQuery(
          signals = signals,
          resources = request.resources,
          from = window.from,
          to = window.to,
          period = window.period,
          region = region,
          baseline = request.baseline,
        )
        runInterruptible(Dispatchers.IO) {
          operation.queryMetrics(query) { part ->
            sink.add(part)
            consume(part)
          }
        }
      }
    }
    // A gap is dropped once any series carries its signal. For example, "cpu:eu-west" goes away if
    // a "cpu" series came back from another region.
    val series = distinctSeries(results)
    val missing = results.flatMap { it.missing }.distinct()
      .filter { gap -> series.none { gap.startsWith("${it.signal}:") } }
    // The title prefers the raw metric, then the group, then the distinct labels of the resolved
    // signals.
    val title = request.metric ?: request.group
      ?: signals.map { it.label }.distinct().joinToString()
    val rangeLabel = when {
      request.last != null -> "last ${request.last}"
      else -> "${window.from} to ${window.to}"
    }
    return CloudMetricsResponse(
      connection = connection.id,
      title = "$title \u00b7 $rangeLabel",
      from = window.from.toEpochMilli(),
      to = window.to.toEpochMilli(),
      period = window.period,
      series = series,
      missing = missing,
      calls = client.describeCounts(sink),
      readAt = client.clock(),
      request = request,
      consoleUrl = provider.metricsServiceName,
    )
  }

  private fun resolveSignals(
    request: CloudMetricsRequest,
    providerId: String,
  ): List<Signal> {
    // A raw metric returns at once, so named signals and the group are ignored.
    request.metric?.let { metric ->
      val provider = client.getProvider(providerId)
      return listOf(provider.querySignal(request, metric))
    }
    // An id that exists but belongs to another provider is rejected the same way as an unknown id.
    val named = request.signals.map { id ->
      SignalRegistry.findById(id)?.takeIf { it.provider == providerId }
        ?: throw ApiStatusException(
          HttpURLConnection.HTTP_BAD_REQUEST,
          "There is no ${ProviderRegistry.labelFor(providerId)} signal $id. " +
            "Signals: ${SignalRegistry.summarize(providerId)}.",
        )
    }
    val grouped = request.group?.let { group ->
      SignalRegistry.signalsFor(group, providerId)
        ?: throw ApiStatusException(
          HttpURLConnection.HTTP_BAD_REQUEST,
          "There is no group $group: traffic, errors, latency, load, or a kind of resource " +
            "(${SignalRegistry.summarize(providerId)}).",
        )
    }.orEmpty()
    // Named signals come before grouped ones, so when an id appears in both, the named entry is
    // kept.
    val resolved = (named + grouped).distinctBy { it.id }
    // Throws when the request names no signals and no group, or when they resolve to nothing.
    if (resolved.isEmpty()) {
      throw ApiStatusException(
        HttpURLConnection.HTTP_BAD_REQUEST,
        "Name signals, a group (traffic, errors, latency, load) or a raw metric.",
      )
    }
    return resolved
  }

  /**
   * Series are keyed by signal, resource and region, and the first occurrence wins.
   */
  private fun distinctSeries(results: List<MetricsResult>): List<CloudSeriesResponse> =
    results.flatMap { it.series }.distinctBy { listOf(it.signal, it.resource, it.region) }

  // Observation tags: the provider's own operation, or "metrics" when it names none.
  private val operationOf: (CloudSession) -> String = { it.metricsOperation()?.operation ?: "metrics" }

  /**
   * The summary counts the deduplicated series, so it matches the response's series list.
   */
  private fun describeSeries(results: List<MetricsResult>): String =
    "${distinctSeries(results).size} series"
}

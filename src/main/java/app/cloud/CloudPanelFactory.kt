/*
 * Builds the Cloud board's metric panels for a provider, with one line-chart panel per signal.
 * signalsFor supplies the ordered signals, and buildPanels places each panel on a grid.
 */
package app.cloud

import app.cloud.CloudBoardService.Companion.LAYOUT_COLS
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.cloud.metrics.Signal

object CloudPanelFactory {
    val kindOrder = listOf("traffic", "errors", "latency", "load")

    fun signalsFor(
        provider: String,
        kind: String,
    ): List<Signal> =
        ProviderRegistry
            .factsFor(provider)
            .signals
            .findSignals(kind)
            .sortedWith(compareBy { it.kind.let(kindOrder::indexOf).takeIf { i -> i >= 0 } ?: kindOrder.size })

    fun buildPanels(
        connection: String,
        provider: String,
        kind: String,
        resources: List<String>,
        region: String?,
    ): List<CloudPanelRequest> {
        val signals = signalsFor(provider, kind)
        // On the 12-column grid, four or fewer signals get two panels per row and more get three.
        // With 5 signals the fifth lands at x 4, y 4.
        val width = if (signals.size <= 4) 6 else 4
        val perRow = LAYOUT_COLS / width
        // Each panel carries exactly one signal id plus the full resource list; no signals yields
        // an empty list. Panels fill rows left to right, and each row is 4 tall.
        return signals.mapIndexed { i, signal ->
            CloudPanelRequest(
                spec =
                    MetricsPanelSpec(
                        connection = connection,
                        region = region,
                        signals = listOf(signal.id),
                        resources = resources,
                    ),
                title = signal.label,
                view = "line",
                x = (i % perRow) * width,
                y = (i / perRow) * 4,
                w = width,
                h = 4,
            )
        }
    }
}

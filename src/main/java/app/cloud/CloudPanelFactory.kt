package app.cloud

import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.cloud.metrics.Signal

object CloudPanelFactory {
    val kindOrder = listOf("traffic", "errors", "latency", "load")

    fun signalsFor(
        provider: String,
        environment: String,
    ): List<Signal> =
        ProviderRegistry
            .factsFor(provider)
            .signals
            .forGroup(environment)
            .sortedWith(compareBy { it.kind.let(kindOrder::indexOf).takeIf { i -> i >= 0 } ?: kindOrder.size })

    fun buildPanels(
        board: String,
        provider: String,
        environment: String,
        tags: List<String>,
        idPrefix: String?,
    ): List<CloudPanelRequest> {
        val signals = signalsFor(provider, environment)
        // On the 12-column grid, four or fewer signals get two panels per row and more get three.
        // With 5 signals the fifth lands at gridX 4, gridY 4.
        val width = if (signals.size <= 4) 6 else 4
        val perRow = 12 / width
        return signals.mapIndexed { i, signal ->
            CloudPanelRequest(
                spec =
                    MetricsPanelSpec(
                        datasetId = board,
                        idPrefix = idPrefix,
                        metrics = listOf(signal.id),
                        tags = tags,
                    ),
                key = signal.id,
                title = signal.label,
                viz = "line",
                gridX = (i % perRow) * width,
                gridY = (i / perRow) * 4,
                gridW = width,
                gridH = 4,
            )
        }
    }
}

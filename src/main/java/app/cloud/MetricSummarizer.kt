package app.cloud

import com.altatix.cloud.metrics.Signal
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.floor

/** Plain-language summary of a metric series. */
object MetricSummarizer {

    // One formatter reused for every summary line.
    private val timeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MMM d HH:mm 'UTC'").withZone(ZoneOffset.UTC)

    /**
     * What happened in the series, in plain language. When [previous] has points, the result is
     * compared against that series from a day earlier.
     */
    fun summarize(
        signal: Signal,
        name: String,
        timestamps: List<Long>,
        values: List<Double>,
        previous: List<Double>,
        periodSeconds: Int,
    ): String {
        // An empty series returns early, so the index lookups below always have at least one
        // point.
        if (values.isEmpty()) return "${signal.label} of $name: no points in the window."
        // On ties the first index wins. timestamps must hold at least as many entries as values,
        // because maxIndex also indexes it.
        val maxIndex = values.indices.maxBy { values[it] }
        val minIndex = values.indices.minBy { values[it] }
        val min = values[minIndex]
        val max = values[maxIndex]
        val avg = values.average()
        val maxAt = timestamps[maxIndex]
        val unit = signal.unit
        // Integer division: 5400 s gives "1 h", 90 s gives "1 min", and anything under 60 s gives
        // "0 min".
        val periodLabel = if (periodSeconds >= 3600) "${periodSeconds / 3600} h" else "${periodSeconds / 60} min"
        if (signal.stat == "Sum") {
            // Summed statistics report the total and the peak bucket.
            val total = values.sum()
            val previousTotal = previous.sum()
            val baseline = when {
                // Nothing a day earlier to compare against, so drop the baseline line.
                previous.isEmpty() -> ""
                // The percentage is only computed for a positive total, so percentChange never
                // divides by zero.
                previousTotal > 0 -> " (a day earlier ${formatNumber(previousTotal)}, ${percentChange(total, previousTotal)})"
                else -> " (a day earlier none)"
            }
            return "${signal.label} of $name: ${formatNumber(total)} $unit in all$baseline; " +
                "peak ${formatNumber(max)} per $periodLabel at ${formatTime(maxAt)}"
        }
        // Compare the average against a day earlier, skip it when that is zero.
        val baseline = if (previous.isEmpty() || previous.average() == 0.0) ""
        else " (a day earlier ${formatNumber(previous.average())} $unit average, " +
            "${percentChange(avg, previous.average())})"
        return "${signal.label} (${signal.stat}) of $name: ${formatNumber(min)}–${formatNumber(max)} " +
            "$unit, average ${formatNumber(avg)}$baseline; highest at ${formatTime(maxAt)}"
    }

    /** Thousands separators; decimals only for fractional values under 100. */
    fun formatNumber(value: Double): String {
        // 1234.5 gives "1,235", 12.345 gives "12.3", 3.0 gives "3" and 0.456 gives "0.46".
        // Negative fractions always take two decimals.
        val formatted = if (value >= 100 || value == floor(value)) "%,.0f".format(value)
        else if (value >= 10) "%,.1f".format(value) else "%,.2f".format(value)
        return formatted
    }

    /** Signed percent change of [current] versus [baseline], eg "+12%" or "-34%". */
    private fun percentChange(current: Double, baseline: Double): String {
        val change = (current - baseline) / baseline * 100
        // Negative values already carry their own minus sign. 112 against 100 gives "+12%".
        return (if (change >= 0) "+" else "") + "%.0f%%".format(change)
    }

    private fun formatTime(epochMillis: Long): String = timeFormatter.format(Instant.ofEpochMilli(epochMillis))
}

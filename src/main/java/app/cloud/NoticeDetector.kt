package app.cloud

import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.client.response.cloud.board.CloudNoticeResponse
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Local heuristics that flag notable trends in a single cloud metric series.
 *
 * Every detector refuses to fire without enough points, and a spike's
 * baseline is built from the day before or from older points only, so a
 * spike can never drag its own baseline up.
 */
object NoticeDetector {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared UTC instance serves every
     * call.
     */
    private val timeFormatter =
        DateTimeFormatter.ofPattern("MMM d HH:mm 'UTC'").withZone(ZoneOffset.UTC)

    /**
     * Runs every detector over one series. Returns nothing when the series
     * is empty or its values and timestamps don't line up.
     *
     * @param kind the signal's kind; resolved from the registry when not supplied.
     */
    fun collectNotices(
        response: CloudSeriesResponse,
        startTime: Long,
        endTime: Long,
        periodSeconds: Int,
        kind: String? = SignalRegistry.findById(response.signal)?.kind,
    ): List<CloudNoticeResponse> {
        // This guard also keeps later steps from failing on an empty series, such as
        // values.last(), values.max() and median(), and keeps zip from pairing values with the
        // wrong timestamps.
        if (response.values.isEmpty() ||
            response.values.size != response.timestamps.size
        ) {
            return emptyList()
        }

        // Both detectors always run, but the spike is dropped when new errors were found, so one
        // burst is not reported twice.
        val newErrors = detectNewErrors(response, startTime, endTime, kind)
        val spike = detectSpike(response, kind)

        // A spike is only reported when no new errors were found.
        return listOfNotNull(
            newErrors,
            if (newErrors == null) spike else null,
            detectGrowing(response, kind),
            detectNearLimit(response),
            detectQuiet(response, startTime, endTime, periodSeconds, kind),
        )
    }

    // region Unit-aware thresholds

    /**
     * The absolute floor under which a deviation is not worth reporting.
     */
    fun unitThreshold(unit: String, kind: String?, stat: String): Double =
        when {
            // The first matching branch wins, so an "errors" signal keeps a floor of 1.0 whatever
            // its unit.
            kind == "errors" -> 1.0
            unit == "ms" -> 50.0
            unit == "s" -> 60.0
            unit == "%" -> 10.0
            // Request counts and sums.
            unit == "requests" || stat == "Sum" -> 5.0
            else -> 1.0
        }

    // endregion

    // region Detectors

    /**
     * A recent window well above the baseline, with the trailing excursion
     * start pinned for the notice.
     */
    fun detectSpike(response: CloudSeriesResponse, kind: String?): CloudNoticeResponse? {
        // Free-tier signals are not scored.
        if (isFreeTier(response)) return null
        val values = response.values
        // The recent window is 10% of the points, rounded up, with a minimum of 3. For example, 40
        // points give 4 and 20 points give 3.
        val recentWindow = max(3, ceil(values.size * 0.1).toInt())
        // The series needs at least two points beyond the recent window.
        if (values.size < recentWindow + 2) return null
        // The day before is the baseline when it has enough points; without
        // it, everything before the recent window is — never the window itself.
        val hasBaseline = response.baselineValues.size >= 3
        val comparisonPoints = if (hasBaseline) {
            response.baselineValues
        } else {
            // Without the day before, at least 5 earlier points are required, so a short series
            // never scores against a tiny baseline.
            values.dropLast(recentWindow).takeIf { it.size >= 5 } ?: return null
        }

        val baseline = comparisonPoints.average()

        // This is a median of deviations, so one outlier in the comparison points barely widens
        // it.
        val mad = medianAbsoluteDeviation(comparisonPoints)
        // For example, with comparison points [10,10,10,10,20], the average is 12, the spread is 0
        // and the 95th percentile is 20. The threshold is max(24, 20+0) = 24.
        val thr = maxOf(2 * baseline, percentile(comparisonPoints, 0.95) + 3 * mad)
        val recentMedian = median(values.takeLast(recentWindow))

        val minVisible = unitThreshold(response.unit, kind, response.stat)
        // The recent median must both clear the threshold and reach the unit floor.
        if (recentMedian <= thr || recentMedian < minVisible) return null

        // The last point is counted without being tested, so start is never past the last index.
        val start = findTrailingStart(values) { it > thr }
        val severity = when {
            // "high" needs a day-before baseline with at least 10 points and a median more than
            // twice the threshold.
            hasBaseline && comparisonPoints.size >= 10 &&
                recentMedian > 2 * thr -> "high"
            hasBaseline -> "medium"
            else -> "low" // no baseline from the day before
        }
        val vsLabel = if (hasBaseline) "the day before" else "earlier in the window"
        val message =
            "${response.label} of ${response.resource} at ${formatValue(
                recentMedian,
                response.unit,
            )} lately, $vsLabel ${formatValue(baseline, response.unit)} on average " +
                "(worth a look above ${formatValue(max(thr, minVisible), response.unit)}), " +
                "since ${formatTime(response.timestamps[start])}"
        return newNotice("spike", response, response.timestamps[start], message, severity)
    }

    /**
     * Error counters that held at zero before and rose in the later half of
     * the window.
     */
    fun detectNewErrors(
        response: CloudSeriesResponse,
        startTime: Long,
        endTime: Long,
        kind: String?,
    ): CloudNoticeResponse? {
        if (kind != "errors") return null
        // Day before active -> an existing problem, not a new one.
        if (response.baselineValues.any { it > 0 }) return null
        // Integer midpoint. A point exactly at halfway counts toward the later half.
        val halfway = startTime + (endTime - startTime) / 2
        val pairs = response.timestamps.zip(response.values)
        // Active in the earlier half -> not "new".
        if (pairs.any { (ts, v) -> ts < halfway && v > 0 }) return null
        val recentHits = pairs.filter { (ts, v) -> ts >= halfway && v > 0 }
        if (recentHits.isEmpty()) return null

        val total = recentHits.sumOf { (_, v) -> v }
        val severity = when {
            // A single point of 5 or more is only "medium"; "high" needs at least two hits.
            total >= 5 && recentHits.size >= 2 -> "high"
            total >= 2 -> "medium"
            else -> "low"
        }
        val priorState = if (response.baselineValues.isEmpty() &&
            response.baselineTimestamps.isEmpty()
        ) {
            "none"
        } else {
            "none the day before nor"
        }
        val message =
            "${response.label} of ${response.resource}: ${formatValue(
                total,
                response.unit,
            )} since ${formatTime(recentHits.first().first)}, " +
                "$priorState in the first half of the window"
        // The notice is timed at the first later-half hit in series order.
        return newNotice(
            "new_errors", response, recentHits.first().first, message, severity,
        )
    }

    /**
     * A load signal that rose in at least 8 of its last 10 steps and ended
     * above where it started.
     */
    fun detectGrowing(response: CloudSeriesResponse, kind: String?): CloudNoticeResponse? {
        // Sum stats, percentages (handled by detectNearLimit) and free-tier signals are never
        // checked for growth.
        if (kind == "load" && response.stat != "Sum" &&
            response.unit != "%" && !isFreeTier(response)
        ) {
            val values = response.values
            if (values.size < 11) return null
            // Eleven points give ten steps. Equal neighbours count as not rising.
            val tail = values.takeLast(11)
            val rising = tail.zipWithNext().count { (a, b) -> b > a }
            if (rising < 8 || tail.last() <= tail.first()) return null

            // First index of the current uninterrupted rise.
            var start = values.size - 10 - 1
            // The walk starts at the first point of the 11-point tail and moves back only while
            // each earlier point is strictly lower. Dips inside the tail do not move it.
            while (start > 0 && values[start - 1] < values[start]) start--

            val severity = when {
                // "high" means all ten steps rose.
                rising >= 10 -> "high"
                rising >= 9 -> "medium"
                else -> "low"
            }
            val message =
                "${response.label} of ${response.resource} rose in $rising of its " +
                    "last 10 steps, ${formatValue(
                        tail.first(),
                        response.unit,
                    )}" +
                    " to ${formatValue(tail.last(), response.unit)}"
            return newNotice(
                "growing", response, response.timestamps[start], message, severity,
            )
        }
        return null
    }

    /**
     * Approaching a ceiling: a percentage signal above 85%, or a free-tier
     * signal whose latest value sits under 10% of its window high.
     */
    fun detectNearLimit(response: CloudSeriesResponse): CloudNoticeResponse? {
        val values = response.values
        val last = values.last()
        if (response.unit == "%") {
            if (last <= 85.0) return null
            val start = findTrailingStart(values) { it > 85.0 }
            val severity = when {
                last > 95.0 -> "high"
                last > 90.0 -> "medium"
                else -> "low"
            }
            val message =
                "${response.label} of ${response.resource} at ${formatValue(
                    last,
                    "%",
                )}, " +
                    "above ${formatValue(85.0, "%")} " +
                    "since ${formatTime(response.timestamps[start])}"
            return newNotice(
                "near_limit", response, response.timestamps[start], message, severity,
            )
        }

        // Free-tier signals: the tail sitting under 10% of the window's high.
        if (!isFreeTier(response)) return null
        val windowMax = values.max()
        // A positive high is required. For example, with a high of 200, a last value of 15 (under
        // 20) fires, and it is "high" only below 10 (5%).
        if (windowMax <= 0 || last >= 0.1 * windowMax) return null
        val start = findTrailingStart(values) { it < 0.1 * windowMax }
        val message =
            "${response.label} of ${response.resource} at ${formatValue(
                last,
                response.unit,
            )}, " +
                "under 10% of its ${formatValue(
                    windowMax,
                    response.unit,
                )} high in the window"
        val severity = if (last < windowMax * 0.05) "high" else "medium"
        return newNotice(
            "near_limit", response, response.timestamps[start], message, severity,
        )
    }

    /**
     * Traffic that stopped: at least three active points in the earlier four
     * fifths, nothing in the final fifth.
     */
    fun detectQuiet(
        response: CloudSeriesResponse,
        startTime: Long,
        endTime: Long,
        periodSeconds: Int,
        kind: String?,
    ): CloudNoticeResponse? {
        if (kind != "traffic" || endTime <= startTime) return null
        // The final fifth of the window. For example, a window from 0 to 100000 gives 80000.
        val quietStart = endTime - (endTime - startTime) / 5
        val pairs = response.timestamps.zip(response.values)
        val before = pairs.filter { (ts, v) -> ts < quietStart && v > 0 }
        if (before.size < 3) return null
        // Any positive value in the final fifth means traffic has not stopped.
        if (pairs.any { (ts, v) -> ts >= quietStart && v > 0 }) return null

        // periodSeconds is multiplied by 1000 here to give milliseconds per slot.
        val bucketMs = periodSeconds * 1_000L
        // At least one slot, so a bucket longer than the earlier span cannot divide by zero. For
        // example, 80000 ms with 10000 ms buckets gives 8 slots, and 7 active points give 0.875,
        // which is "high".
        val totalSlots = max(1L, (quietStart - startTime) / bucketMs)
        val consistency = before.size.toDouble() / totalSlots
        val severity = when {
            consistency >= 0.8 -> "high"
            consistency >= 0.3 -> "medium"
            else -> "low"
        }
        // The notice points at one bucket after the last active point, where the silence begins.
        val messageStart = before.last().first + bucketMs
        val message =
            "${response.label} of ${response.resource}: none since " +
                "${formatTime(messageStart)}, " +
                "after ${formatValue(before.sumOf { (_, v) -> v }, response.unit)} over " +
                "${before.size} points earlier in the window"
        return newNotice("quiet", response, messageStart, message, severity)
    }

    // endregion

    // region Helpers

    private fun isFreeTier(response: CloudSeriesResponse): Boolean =
        response.signal.contains("free")

    private fun newNotice(
        type: String,
        response: CloudSeriesResponse,
        timestamp: Long,
        message: String,
        severity: String,
    ) = CloudNoticeResponse(
        type,
        response.signal,
        response.resource,
        response.region,
        timestamp,
        message,
        severity,
    )

    /**
     * The first index of the uninterrupted run starting from the last point
     * and going back while the predicate keeps holding. Falls back to the last
     * index when the predicate fails immediately.
     */
    private fun findTrailingStart(values: List<Double>, predicate: (Double) -> Boolean): Int {
        var i = values.size - 1
        // The walk moves back from the last index while the earlier neighbour matches, and returns
        // 0 when every point does.
        while (i > 0 && predicate(values[i - 1])) i--
        return i
    }

    /** Median of the values. */
    fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        val n = sorted.size
        // With an even count, the two middle values are averaged.
        return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2
    }

    /** Median of the absolute deviations from the median. */
    fun medianAbsoluteDeviation(values: List<Double>): Double {
        val median = median(values)
        return median(values.map { abs(it - median) })
    }

    fun percentile(values: List<Double>, p: Double): Double {
        val sorted = values.sorted()
        // Nearest rank. For example, p=0.95 over 5 values gives index 4. coerceIn keeps p=0 at
        // index 0.
        val index = (ceil(p * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)
        return sorted[index]
    }

    private fun formatValue(value: Double, unit: String): String =
        if (unit == "%") {
            "${MetricSummarizer.formatNumber(value)}%"
        } else {
            "${MetricSummarizer.formatNumber(value)} $unit".trimEnd()
        }

    private fun formatTime(millis: Long): String =
        timeFormatter.format(Instant.ofEpochMilli(millis))

    // endregion
}

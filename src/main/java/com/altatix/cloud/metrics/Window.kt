package com.altatix.cloud.metrics

import app.cloud.ApiStatusException
import java.time.Duration
import java.time.Instant

/**
 * The window a chart looks back over.
 *
 * Either a stretch of time ending now ("3h", "2d", ...) or spelled-out UTC instants,
 * `from`/`to`. A `from` with no `to` means "through now".
 *
 * The sampling step is chosen from the window's length: a short window is read by the
 * minute, a long one by the day. A window longer than 90 days, or one that starts after
 * it ends, is refused.
 */
data class Window(val from: Instant, val to: Instant) {
    val period: Int
        get() {
            val seconds = Duration.between(from, to).seconds
            // A 24-hour window lands in the second band and is read every 300 seconds.
            return when {
                seconds <= 6 * HOUR -> 60          // within six hours: minute by minute
                seconds <= 36 * HOUR -> 5 * 60
                seconds <= 4 * DAY -> 15 * 60
                seconds <= 20 * DAY -> 60 * 60
                else -> 24 * 60 * 60
            }
        }

    companion object {
        private val LAST = Regex("""^\s*(\d+)\s*(m|min|mins|minutes?|h|hr|hrs|hours?|d|days?|w|weeks?)\s*$""", RegexOption.IGNORE_CASE)

        /** [to] defaults to "now", so the window runs back from whenever the caller is. */
        fun fromRange(last: String?, from: String?, to: String?, now: Instant): Window {
            return if (from != null) {
                val start = parseInstant(from)
                val end = to?.let { parseInstant(it) } ?: now
                Window(start, end)
            } else {
                val words = last ?: "3h"
                val match = LAST.find(words)
                    ?: throw ApiStatusException(400, "\"$words\" is not a stretch of time: say 30m, 4h, 2d or 1w, or give from and to.")
                val n = match.groupValues[1].toLong()
                // Only the first letter picks the unit, so "min" and "minutes" both mean minutes,
                // and anything starting with "w" means weeks of seven days.
                val span = when (match.groupValues[2].lowercase().take(1)) {
                    "m" -> Duration.ofMinutes(n)
                    "h" -> Duration.ofHours(n)
                    "d" -> Duration.ofDays(n)
                    else -> Duration.ofDays(7 * n)
                }
                Window(now.minus(span), now)
            }.also {
                // Runs for both branches, and from must be strictly before to, so an empty window
                // such as "0h" is refused too.
                if (!it.from.isBefore(it.to)) throw ApiStatusException(400, "The window starts after it ends.")
                // toDays truncates, so a window just under 91 days passes: 90 days 23 hours reads
                // as 90.
                if (Duration.between(it.from, it.to).toDays() > 90) throw ApiStatusException(400, "A chart covers 90 days at most.")
            }
        }

        private fun parseInstant(text: String): Instant = try {
            Instant.parse(text)
        } catch (e: Throwable) {
            throw ApiStatusException(400, "$text is not an ISO time: 2026-11-19T22:00:00Z.")
        }

        private const val HOUR = 3600L
        private const val DAY = 86400L
    }
}

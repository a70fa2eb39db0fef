/*
 * Turns an RFC 3339 timestamp into epoch milliseconds, and returns null instead of throwing when
 * the text doesn't parse.
 */
package app.cloud

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * Reads the RFC 3339 timestamp a log line starts with (`2024-05-01T12:00:00.123456789Z`, as the
 * Kubernetes API writes with timestamps on) as epoch milliseconds.
 */
object TimestampParser {

    /** Epoch milliseconds of [text], or null when it is not an RFC 3339 timestamp. */
    fun parse(text: String): Long? =
        try {
            // The text must carry an offset or Z to parse. toEpochMilli drops any digits finer
            // than a millisecond, so .123456789 becomes 123 ms.
            OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
}

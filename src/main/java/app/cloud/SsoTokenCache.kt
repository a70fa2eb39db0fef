package app.cloud

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Reads token expiry times from a directory of cached JSON files, each named
 * by the hex SHA-1 of its key.
 */
class SsoTokenCache(private val cacheDirectory: Path) {

    /**
     * The expiry, in epoch milliseconds, of the first cached entry found for
     * [ssoSession] and then [startUrl]; null when neither has a readable one.
     */
    fun findExpiry(ssoSession: String?, startUrl: String?): Long? = listOfNotNull(ssoSession, startUrl)
        .firstNotNullOfOrNull { expiry(cacheDirectory.resolve("${sha1Hex(it)}.json")) }

    /** The `expiresAt` of one cache file; null when it is missing or unreadable. */
    private fun expiry(path: Path): Long? = runCatching {
        // Inside the inline runCatching this return leaves expiry itself, so a missing file gives
        // null without throwing.
        if (!Files.isRegularFile(path)) return null

        val root = Json.mapper.readTree(Files.readString(path))
        // A missing expiresAt, or one that will not parse, gives null rather than an error.
        root.get("expiresAt")?.asString()?.let(::parseExpiry)
    }.getOrNull()

    companion object {
        /** Lowercase hex SHA-1 of the UTF-8 bytes of [value]. */
        fun sha1Hex(value: String): String =
            MessageDigest.getInstance("SHA-1")
                .digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }

        /**
         * Parses an ISO-8601 instant or offset date-time, reading a trailing
         * `UTC` as `Z`, into epoch milliseconds; null when it cannot be parsed.
         */
        fun parseExpiry(value: String): Long? = runCatching {
            // The value is trimmed first, so a trailing space does not stop UTC from being
            // replaced.
            val normalized = value.trim().replace(Regex("UTC$"), "Z")
            // A value Instant.parse rejects is tried again as an offset date-time. If that fails
            // too, the outer runCatching yields null.
            runCatching { Instant.parse(normalized) }.getOrElse {
                OffsetDateTime.parse(normalized, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
            }.toEpochMilli()
        }.getOrNull()
    }
}

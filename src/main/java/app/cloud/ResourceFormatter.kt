package app.cloud

/**
 * Small formatting helpers for cloud resources.
 */
object ResourceFormatter {

    /** Builds a map of the pairs whose values are neither null nor blank, as strings, in order. */
    fun toNonBlankMap(vararg pairs: Pair<String, Any?>): Map<String, String> =
        pairs.mapNotNull { (key, value) -> value?.toString()?.takeIf(String::isNotBlank)?.let { key to it } }.toMap()

    /**
     * The last segment of an ARN, after its last `/` and then its last `:`
     * (`arn:aws:ec2:...:instance/i-0abc123` shows as `i-0abc123`), for display.
     */
    fun shortArn(arn: String?): String? = arn?.substringAfterLast('/')?.substringAfterLast(':')

    /** A size in bytes as a figure a person can read — `"14.2 GB"` rather than `15243628544`. */
    fun formatBytes(bytes: Long?): String? {
        if (bytes == null) return null
        val units = listOf("B", "KB", "MB", "GB", "TB", "PB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides until the value is under 1024 or has reached PB, so anything larger stays in PB;
        // 15243628544 bytes is 14.196 GB and shows as "14.2 GB".
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // Below 1 KB the exact count prints without decimals ("512 B"), and %.1f uses the default
        // locale's decimal separator.
        return if (unit == 0) "$bytes B" else "%.1f %s".format(value, units[unit])
    }
}

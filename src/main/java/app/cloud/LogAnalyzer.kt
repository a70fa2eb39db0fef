package app.cloud

import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.client.response.cloud.CloudLogShapeResponse

/**
 * Helpers that turn raw provider log lines into a structured, deduplicated view.
 *
 * Covers level inference, message normalization, grouping into shapes and per-level counts.
 */
object LogAnalyzer {

    // Ordering for level-based sorting: most severe first, unknown last.
    private val LEVEL_RANKS = mapOf("error" to 0, "warn" to 1, "info" to 2, "debug" to 3, "other" to 4)

    /** Severity rank for a normalized level ("error", "warn", ...). Lower = more severe. */
    fun levelRanks(): Map<String, Int> = LEVEL_RANKS

    // Explicit level field in structured logs, e.g. {"level":"error"} / level=WARN / "severity": "info".
    private val levelPattern = Regex(
        """["']?(?:level|severity|lvl)["']?\s*[:=]\s*["']?([A-Za-z]+)""",
        RegexOption.IGNORE_CASE
    )

    // Whole-word cues used as a fallback when only the raw message text is available.
    private val errorPattern = Regex(
        """\b(ERROR|ERR|FATAL|SEVERE|CRITICAL|PANIC)\b|\b[\w.$]*(Exception|Error)\b|Traceback \(most recent call last\)|\bTask timed out\b"""
    )
    private val warnPattern = Regex("""\b(WARN|WARNING)\b""")
    private val debugPattern = Regex("""\b(DEBUG|TRACE)\b""")
    private val infoPattern = Regex("""\b(INFO|NOTICE|START RequestId|END RequestId|REPORT RequestId)\b""")

    /**
     * Normalize a provider log level code into one of: error, warn, info, debug, other.
     * Without a level, the level is inferred from the message.
     */
    fun classifyLevel(message: String, level: String? = null): String {
        if (level != null) {
            val l = level.lowercase()
            return when {
                l in setOf("error", "critical", "alert", "emergency", "fatal") -> "error"
                // Prefix match, so "warning" also maps to "warn".
                l.startsWith("warn") -> "warn"
                l in setOf("info", "notice") -> "info"
                l == "debug" || l == "trace" -> "debug"
                else -> "other"
            }
        }
        // An explicit level field wins over the keyword scan. The captured word is classified
        // through the level branch, so "level=WARN" gives "warn", and an unknown word such as
        // "level=verbose" gives "other" without falling back to the keywords.
        levelPattern.find(message)?.let { return classifyLevel("", it.groupValues[1]) }
        return when {
            // Checks run from most to least severe, so a line holding both ERROR and WARN counts
            // as error. DEBUG is checked before INFO, so a line with both counts as debug.
            errorPattern.containsMatchIn(message) -> "error"
            warnPattern.containsMatchIn(message) -> "warn"
            debugPattern.containsMatchIn(message) -> "debug"
            infoPattern.containsMatchIn(message) -> "info"
            else -> "other"
        }
    }

    /** Redact anything secret-shaped from the raw message. Display the cleaned form. */
    fun cleanMessage(message: String): String = SecretRedactor.redact(message)

    // Ordered normalization passes that collapse the volatile parts of a message into stable tokens
    // so otherwise-identical lines group together. Order matters: timestamps and UUIDs before IPs
    // before bare numbers so their digits are not double-replaced.
    private val normalizers: List<Pair<Regex, String>> = listOf(
        Regex("""\b\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}:\d{2}(\.\d+)?(Z|[+-]\d{2}:?\d{2})?""") to "<time>",
        Regex("""\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\b""") to "<id>",
        Regex("""\b\d{1,3}(\.\d{1,3}){3}(:\d+)?\b""") to "<ip>",
        Regex("""\b0x[0-9a-fA-F]+\b|\b[0-9a-fA-F]{12,}\b""") to "<hex>",
        Regex("\"[^\"]{0,200}\"|'[^']{0,200}'") to "<text>",
        Regex("""\b\d+(\.\d+)?\b""") to "<n>"
    )

    /** First line only, volatile tokens masked. Two lines match if they would mask to the same shape. */
    fun shapeMessage(message: String): String {
        // Only the first line is shaped, so multi-line messages group by their first line alone. A
        // blank message gives the empty shape.
        var s = message.lineSequence().firstOrNull().orEmpty().trim()
        for ((re, repl) in normalizers) s = s.replace(re, repl)
        return s
    }

    /** Collapse a list of lines into deduplicated shapes, sorted most-frequent first. */
    fun toShapes(lines: List<CloudLogLineResponse>): List<CloudLogShapeResponse> {
        // Insertion order is kept, so shapes with equal count and level rank stay in first-seen
        // order after the stable sort.
        val groups = LinkedHashMap<String, MutableList<CloudLogLineResponse>>()
        for (line in lines) groups.getOrPut(shapeMessage(line.message)) { mutableListOf() }.add(line)
        // Every group holds at least one line, so maxBy cannot fail. A tie in level counts goes to
        // the level seen first. Shapes sort by count, then severity, and unranked levels (9) land
        // after "other".
        return groups.map { (shape, group) ->
            val topLevel = group.groupingBy { it.level }.eachCount().maxBy { it.value }.key
            // The sample is the first line of the group's earliest message, unmasked.
            CloudLogShapeResponse(
                shape = shape,
                count = group.size,
                level = topLevel,
                sample = group.first().message.lineSequence().first()
            )
        }.sortedWith(compareByDescending<CloudLogShapeResponse> { it.count }
            .thenBy { LEVEL_RANKS[it.level] ?: 9 })
    }

    /** Count lines per normalized level. */
    fun countByLevel(lines: List<CloudLogLineResponse>): Map<String, Int> =
        lines.groupingBy { it.level }.eachCount()
            .entries.sortedBy { LEVEL_RANKS[it.key] ?: 9 }
            .associate { it.key to it.value }
}

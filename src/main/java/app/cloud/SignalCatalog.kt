package app.cloud

import com.altatix.cloud.metrics.Signal

/**
 * Source of the metric signals a session can report on.
 *
 * The default [DEFAULTS] catalog is empty. A caller provides its own implementation to supply
 * its signals.
 *
 * @see DEFAULTS for the empty fallback.
 */
interface SignalCatalog {

    /** Every signal the app can observe. */
    val signals: List<Signal>

    /**
     * Maps a friendly [findSignals] alias to the signal-id prefixes it matches. Aliases let a
     * caller ask by a short label instead of the full signal-id prefix. Empty by default.
     */
    val aliases: Map<String, List<String>>
        get() = emptyMap()

    /**
     * Returns the signals matching [kind].
     *
     * A [kind] that is a key of [aliases] matches by any of its prefixes. Otherwise [kind] is
     * matched as a signal-id prefix (for example `"functions"` selects `functions.*`). Returns an
     * empty list when nothing matches.
     */
    fun findSignals(kind: String): List<Signal> {
        val key = kind.lowercase()
        // Only the lowercased kind is looked up, so alias keys must be lowercase to ever match.
        val prefixes = aliases[key] ?: listOf(key)
        // The trailing dot keeps "log" from matching "logs.x". An id equal to the bare prefix
        // never matches.
        return signals.filter { signal -> prefixes.any { signal.id.startsWith("$it.") } }
    }

    companion object {
        /**
         * Empty default. Returns no signals and holds no aliases.
         */
        val DEFAULTS: SignalCatalog = object : SignalCatalog {
            // Only signals is overridden, so aliases stays empty.
            override val signals: List<Signal> = emptyList()
        }
    }
}

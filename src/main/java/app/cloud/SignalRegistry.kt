package app.cloud

import com.altatix.cloud.metrics.Signal

/**
 * Registry of canonical metric signals for supported cloud providers.
 *
 * Built from `ProviderRegistry.getProviderFacts()`.
 */
object SignalRegistry {

    /** All curated signals, flattened from `ProviderRegistry.getProviderFacts()`. */
    private val SIGNALS: List<Signal> = ProviderRegistry.providerFacts.flatMap { it.signals.signals }

    /**
     * With duplicate ids, associateBy keeps the last signal, so findById returns it.
     */
    private val signalsById: Map<String, Signal> = SIGNALS.associateBy { it.id }

    /**
     * Get signals for a category and provider.
     *
     * `errors`/`latency`/`load` filter by `kind`; `traffic` (alias `requests`) filters to the
     * traffic kind. Any other value is matched against the domain prefix of signal ids (e.g.
     * `"logs"` selects `logs.*`), returning null when nothing matches.
     */
    fun signalsFor(kind: String, provider: String): List<Signal>? = when (val category = kind.lowercase()) {
        "errors", "latency", "load" -> SIGNALS.filter { it.provider == provider && it.kind == category }
        "traffic", "requests" -> SIGNALS.filter { it.provider == provider && it.kind == "traffic" }
        else -> SIGNALS.filter { it.provider == provider && it.id.startsWith("$category.") }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Find a signal by its ID.
     */
    fun findById(id: String): Signal? = signalsById[id]

    /**
     * One-line human/agent-readable summary of all available signals, grouped by provider and
     * kind. If [provider] is non-null, only that provider is included.
     */
    fun summarize(provider: String? = null): String = SIGNALS
        .filter { provider == null || it.provider == provider }
        .groupBy { "${it.provider} ${it.kind}" }
        .entries
        .joinToString("; ") { "${it.key}: ${it.value.joinToString { signalId(it) }}" }

    /**
     * Each summary entry reads "<provider> <kind>: id1, id2", and entries are joined with "; ".
     */
    private fun signalId(signal: Signal) = signal.id
}

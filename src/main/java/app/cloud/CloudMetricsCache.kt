/*
 * Caches Cloud chart reads in separate caches keyed by maximum age, creating each cache lazily the
 * first time a request asks for that age. Every read goes through fetch, which clamps the age and
 * delegates to the matching cache along with the caller's loader. The caches map is the only
 * state, and nothing in this class removes a cache. entryCount, report and refreshAll each walk
 * whatever caches exist at that moment, and register hands report and refreshAll to a registry.
 */
package app.cloud

import com.altatix.cache.CacheReport
import com.altatix.cache.MemoryPolicy
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudMetricsResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the Cloud board's chart reads, with one cache per max age. Each cache keeps up to
 * `maxEntries` entries; a requested age below `minAge` is raised to it.
 */
class CloudMetricsCache(
    private val scope: CoroutineScope,
    private val clock: (() -> Long)? = null,
    private val maxEntries: Long = 500L,
) {
    /** One cache per max age, each built with that age as its entry age. */
    private val caches = ConcurrentHashMap<Duration, InventoryCache<CloudMetricsRequest, CloudMetricsResponse>>()

    suspend fun fetch(
        request: CloudMetricsRequest,
        maxAge: Duration,
        load: suspend () -> CloudMetricsResponse,
    ): CloudMetricsResponse {
        // The clamped value is the map key, so 5s and 10s both share the 15s cache while 30s gets
        // its own.
        val max = maxAge.coerceAtLeast(minAge)
        return caches
            .computeIfAbsent(max) {
                // The policy age is the lambda's key, which is the clamped age, so every cache's
                // entry age matches its key.
                InventoryCache(
                    scope = scope,
                    policy = MemoryPolicy(maxEntries, maxAge = it),
                    clock = clock,
                )
            }
            .fetch(request, load)
    }

    /**
     * Sums across every per-age cache, so the total can exceed maxEntries when several ages are in
     * use.
     */
    fun entryCount(): Long = caches.values.sumOf { it.entryCount() }

    fun report(label: String = "Cloud board reads"): CacheReport {
        val stats = caches.values.map { it.stats() }
        // Sorting gives the note a stable order, for example 15s before 60s.
        val maxes = caches.keys.sorted()
        return CacheReport(
            name = label,
            depth = "memory",
            entries = entryCount(),
            hits = stats.sumOf { it.hits },
            loads = stats.sumOf { it.loads },
            failures = stats.sumOf { it.failures },
            note =
                "$maxEntries entries per stretch · age the stretch a point covers, at least ${CacheRegistry.formatDuration(minAge)}" +
                    if (maxes.isNotEmpty()) maxes.joinToString(prefix = " (now: ") { CacheRegistry.formatDuration(it) } + ")" else "",
        )
    }

    fun refreshAll() {
        caches.values.forEach { it.refresh() }
    }

    fun register(registry: CacheRegistry) {
        // Uses the same label as report's default, so the registry entry and its report share one
        // name.
        registry.add("Cloud board reads", { report() }, { refreshAll() })
    }

    companion object {
        private val minAge: Duration = Duration.ofSeconds(15)
    }
}

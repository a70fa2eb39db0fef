package app.cloud

import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.cloud.CloudClueResponse
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Caches the clues the folder scanner finds under a folder so repeated
 * requests skip re-scanning. Pass `refresh = true` to force a re-scan.
 */
class CloudClueCache(scope: CoroutineScope) {

    /** 64 folders, 10 min, ~4 MiB — a folder's clue list is small. */
    private val cache = InventoryCache<Path, List<CloudClueResponse>>(
        scope = scope,
        policy = POLICY,
        weigher = { clues -> clues.weigh() },
    )

    /** Clues found under [root], loading and caching them on the first call. */
    suspend fun loadClues(root: Path, refresh: Boolean = false): List<CloudClueResponse> {
        // Dropping the entry first makes fetch miss and re-scan.
        if (refresh) cache.invalidate(root)
        // The scan blocks, so it runs on the IO dispatcher, and cancelling the caller interrupts
        // it.
        return cache.fetch(root) { runInterruptible(Dispatchers.IO) { ClueScanner.scan(root) } }
    }

    fun register(registry: CacheRegistry) = registry.add("Cloud folder clues", cache)

    private companion object {
        // Weight counts two bytes per character: a clue with 38 characters of text weighs 2 × 38 +
        // 64 = 140.
        val POLICY = MemoryPolicy(
            maxEntries = 64,
            maxWeight = 4L * 1024 * 1024,
            expireAfterAccess = Duration.ofMinutes(10),
        )

        /** Rough retained size of one folder's clues: text plus per-clue overhead. */
        fun List<CloudClueResponse>.weigh(): Long = this.sumOf { clue ->
            2L * (clue.summary.length + clue.file.length + clue.kind.length + clue.provider.length) + 64
        }
    }
}

/*
 * Keeps one Deferred per key in a LinkedHashMap guarded by its own monitor, so concurrent fetches
 * for the same key share a single load started on the cache's scope. fetch decides between hit and
 * load under the lock and awaits outside it. It then takes the lock again to record the value's
 * weight and trim. Expiry uses maxAge from load start and expireAfterAccess from the last read,
 * and eviction takes the smallest readAt. The counters are atomics read without the lock, so a
 * Stats snapshot may mix moments.
 */
package app.cloud

import com.altatix.cache.CacheReport
import com.altatix.cache.MemoryPolicy
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * An in-memory cache of loaded values under the limits of a [MemoryPolicy]. A load runs once on
 * [scope] however many callers wait for it, and a caller that stops waiting does not stop it. A
 * failed load is not kept. The least recently read entries go first when the cache is full.
 */
class InventoryCache<K : Any, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val weigher: ((V) -> Long)? = null,
    private val clock: (() -> Long)? = null,
) {
    /** Reads so far: served from the cache ([hits]), loaded, and loads that failed. */
    data class Stats(val hits: Long, val loads: Long, val failures: Long)

    /**
     * loadedAt is fixed when the load starts, and readAt moves on every hit. weight stays 0 until
     * the load succeeds, so pending entries never count toward maxWeight.
     */
    private class Entry<V>(val value: Deferred<V>, val loadedAt: Long, var readAt: Long, var weight: Long = 0)

    private val entries = LinkedHashMap<K, Entry<V>>()
    private val hits = AtomicLong()
    private val loads = AtomicLong()
    private val failures = AtomicLong()

    private fun now(): Long = clock?.invoke() ?: System.currentTimeMillis()

    /** The value under [key], loading it with [load] when absent or expired. */
    suspend fun fetch(key: K, load: suspend () -> V): V {
        val entry = synchronized(entries) {
            val now = now()
            val held = entries[key]?.takeIf { !expired(it, now) }
            if (held != null) {
                hits.incrementAndGet()
                held.readAt = now
                held
            } else {
                loads.incrementAndGet()
                // The entry is stored before the load finishes, so a second caller arriving
                // meanwhile counts as a hit and awaits the same Deferred.
                Entry(scope.async { load() }, now, now).also { entries[key] = it }
            }
        }
        val value = try {
            entry.value.await()
        } catch (e: Throwable) {
            // Only a completed Deferred means the load itself failed. If this caller was cancelled
            // while the load still runs, the entry stays for the other callers.
            if (entry.value.isCompleted) {
                // The identity check keeps a newer entry, put under the key after an invalidate,
                // from being removed.
                synchronized(entries) { if (entries[key] === entry) entries.remove(key) }
                failures.incrementAndGet()
            }
            throw e
        }
        synchronized(entries) {
            // An entry that has since been dropped or replaced is neither weighed nor trimmed for.
            if (entries[key] === entry) {
                entry.weight = weigher?.invoke(value) ?: 0
                trim()
            }
        }
        return value
    }

    /** Drops the entry under [key], so the next read loads it again. */
    fun invalidate(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    /** Drops every entry. */
    fun refresh() {
        synchronized(entries) { entries.clear() }
    }

    fun entryCount(): Long = synchronized(entries) { entries.size.toLong() }

    fun stats(): Stats = Stats(hits.get(), loads.get(), failures.get())

    /** What the cache holds, for the cache registry. */
    fun report(name: String): CacheReport {
        val stats = stats()
        return CacheReport(name, "memory", entryCount(), stats.hits, stats.loads, stats.failures, describe())
    }

    private fun describe(): String = listOfNotNull(
        "at most ${policy.maxEntries} entries",
        policy.maxWeight?.let { "${it / 1024} KiB" },
        policy.expireAfterAccess?.let { "unread for ${CacheRegistry.formatDuration(it)}" },
        policy.maxAge?.let { "kept ${CacheRegistry.formatDuration(it)}" },
    ).joinToString(" · ")

    private fun expired(entry: Entry<V>, now: Long): Boolean =
        policy.maxAge?.let { now - entry.loadedAt >= it.toMillis() } == true ||
            policy.expireAfterAccess?.let { now - entry.readAt >= it.toMillis() } == true

    /** Drops expired entries, then the least recently read until the cache is within its limits. */
    private fun trim() {
        val now = now()
        // Entries still loading are never dropped as expired.
        entries.entries.removeIf { it.value.value.isCompleted && expired(it.value, now) }
        val maxWeight = policy.maxWeight
        while (entries.size > policy.maxEntries || (maxWeight != null && entries.values.sumOf { it.weight } > maxWeight)) {
            val oldest = entries.entries.minByOrNull { it.value.readAt } ?: break
            entries.remove(oldest.key)
        }
    }
}

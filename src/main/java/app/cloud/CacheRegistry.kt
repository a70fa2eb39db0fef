/*
 * Keeps a copy-on-write list of caches, each a name with a report function and a refresh function,
 * so reports and refreshAll can walk every cache without knowing its type. Adding while another
 * thread reads the list is allowed.
 */
package app.cloud

import com.altatix.cache.CacheReport
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The app's caches, each with a [CacheReport] of what it holds and a way to drop what it holds. */
class CacheRegistry {
    private class Registered(val name: String, val report: () -> CacheReport, val refresh: () -> Unit)

    private val caches = CopyOnWriteArrayList<Registered>()

    /** Registers a cache by its [report] and [refresh]. */
    fun add(name: String, report: () -> CacheReport, refresh: () -> Unit) {
        caches += Registered(name, report, refresh)
    }

    /** Registers an [InventoryCache]. */
    fun add(name: String, cache: InventoryCache<*, *>) = add(name, { cache.report(name) }, { cache.refresh() })

    /** What every cache holds. */
    fun reports(): List<CacheReport> = caches.map { it.report() }

    /** Drops what every cache holds. */
    fun refreshAll() = caches.forEach { it.refresh() }

    companion object {
        /** A duration in its largest whole unit: "15 s", "10 min", "2 h", "1 d". */
        fun formatDuration(duration: Duration): String {
            val seconds = duration.seconds
            return when {
                // Units are checked largest first: 7200 s gives 2 h and 90 s gives 90 s. The
                // positive guard sends zero to 0 s.
                seconds % 86_400 == 0L && seconds > 0 -> "${seconds / 86_400} d"
                seconds % 3_600 == 0L && seconds > 0 -> "${seconds / 3_600} h"
                seconds % 60 == 0L && seconds > 0 -> "${seconds / 60} min"
                else -> "$seconds s"
            }
        }
    }
}

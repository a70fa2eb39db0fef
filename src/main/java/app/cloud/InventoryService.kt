/*
 * Builds a connection's inventory by fanning out one read per probe and region through a session
 * opened with the connection's keys. It then records the outcome as a single activity entry. Whole
 * answers are cached by connection, service filter and region filter, up to 64 of them for five
 * minutes; refresh drops the key first so the load runs anew. Reads run at most six at a time, and
 * each turns its own failure into a state on its row, so one refused service does not hide the
 * others.
 */
package app.cloud

import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.cloud.provider.Probe
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Reads what a connection holds: every probed service of its provider (or one), in every region
 * of the connection (or one), through the session's resource listing. A regional service is read
 * once per region, any other once. A refused read is kept as that service's state, except a
 * refused sign-in (401), which stops the read. Answers are cached for a few minutes.
 */
internal class InventoryService(private val client: ConnectionCalls) {
    private val cache = InventoryCache<Triple<String, String?, String?>, List<CloudInventoryResponse>>(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        policy = MemoryPolicy(maxEntries = 64, maxAge = Duration.ofMinutes(5)),
    )

    fun register(registry: CacheRegistry) = registry.add("Cloud inventory", cache)

    /** The inventory of connection [connectionId]; [refresh] reads afresh. */
    suspend fun fetchInventory(connectionId: String, service: String?, region: String?, refresh: Boolean): List<CloudInventoryResponse> {
        // The nulls are part of the key, so the unfiltered inventory and each filtered one are
        // cached separately.
        val key = Triple(connectionId, service, region)
        if (refresh) cache.invalidate(key)
        return cache.fetch(key) { readInventory(connectionId, service, region) }
    }

    private suspend fun readInventory(connectionId: String, service: String?, region: String?): List<CloudInventoryResponse> {
        val connection = client.findConnection(connectionId)
        val provider = client.getProvider(connection.provider)
        region?.let { client.checkRegion(it) }
        val probes = provider.probes.filter { service == null || it.service == service }
        if (probes.isEmpty()) {
            throw ApiStatusException(400, "${provider.label} has no service $service. It reads ${provider.probes.joinToString { it.service }}.")
        }
        // An explicit region wins. Otherwise the connection's regions are used, then the
        // provider's default, or no region at all if it has none.
        val regions = region?.let { listOf(it) } ?: connection.regions.ifEmpty { listOfNotNull(provider.defaultRegion) }
        // Example: three regions with probes compute (not regional) and run (regional) give four
        // targets: compute once with the first region, and run in each of the three. An empty
        // region list gives regional probes no targets, and other probes a null region.
        val targets = probes.flatMap { probe -> if (probe.regional) regions.map { probe to it } else listOf(probe to regions.firstOrNull()) }
        // Loading keys may block, so it runs on the IO dispatcher and is interrupted if the
        // coroutine is cancelled.
        val keys = runInterruptible(Dispatchers.IO) { client.keyStore.getKeys(connection.id) }
        val startedAt = client.clock()
        // The semaphore is created per call, so the limit of six holds within one inventory read,
        // not across concurrent ones.
        val gate = Semaphore(READS_AT_ONCE)
        val entries = client.runWithKeys(provider, connection, keys) { session ->
            coroutineScope {
                // awaitAll keeps target order, so rows follow probe order and then region order. A
                // 401 thrown by one read cancels its siblings through coroutineScope.
                targets.map { (probe, where) -> async { gate.withPermit { readService(session, probe, where) } } }.awaitAll()
            }
        }
        val found = entries.sumOf { it.resources.size }
        val refused = entries.count { it.state != "allowed" }
        // The activity counts as failed only when every read was refused, and any state other than
        // "allowed" counts as refused.
        client.recordActivity(
            connection.id, provider.id, client.describeCounts(entries.flatMap { it.calls }).joinToString(", "), region,
            startedAt, if (refused == entries.size) "failed" else "ok", "$found resources" + if (refused > 0) ", $refused reads refused" else "", "inventory",
        )
        return entries
    }

    /** One service in one region; its resources, or why they could not be read. */
    private suspend fun readService(session: CloudSession, probe: Probe, region: String?): CloudInventoryResponse {
        val calls = ConcurrentLinkedQueue<String>()
        // The row shows a region only for regional probes, yet a non-regional probe is still read
        // with the region passed in.
        val where = region.takeIf { probe.regional }
        return try {
            val resources = runInterruptible(Dispatchers.IO) { session.listResources(probe, region) { calls.add(it) } }
            CloudInventoryResponse(
                probe.service, probe.label, where, "allowed", null, client.describeCounts(calls),
                resources.map { it.copy(opens = ServiceResourceKinds.hasKind(probe.service, it.kind)) },
            )
        } catch (failure: CodedException) {
            // A 401 becomes an ApiStatusException, which escapes readService and ends the whole
            // inventory read.
            if (failure.code == 401) throw ApiStatusException(401, failure.message)
            val state = when (failure.code) {
                403 -> "denied"
                409 -> "not-enabled"
                else -> "failed"
            }
            CloudInventoryResponse(probe.service, probe.label, where, state, failure.message, client.describeCounts(calls))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            CloudInventoryResponse(probe.service, probe.label, where, "failed", failure.message ?: "The read did not finish.", client.describeCounts(calls))
        }
    }

    private companion object {
        /** How many service reads run at the same time. */
        const val READS_AT_ONCE = 6
    }
}

package app.cloud

import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.cloud.keys.CloudKeyStore
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.store.StoredConnection

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs calls against stored cloud connections and records each one
 * in the activity log.
 */
class CloudService2(
    val store: ConnectionStore,
    val keyStore: CloudKeyStore,
    val providers: Map<String, CloudProvider>,
    val clock: () -> Long
) {
    /**
     * Opens a cloud session from the keys you have, runs one action,
     * and closes the session however that action ends.
     */
    suspend fun <T> runWithKeys(provider: CloudProvider, connection: StoredConnection, keys: StoredKeys, work: suspend (CloudSession) -> T): T {
        // If opening the session throws, no close is attempted, because the try only starts after
        // the session exists.
        val holder: CloudSession = runInterruptible(Dispatchers.IO) {
            provider.openSession(connection, keys)
        }
        return try {
            work(holder)
        } finally {
            // Closing sits in finally, so it runs whether the work returns or throws.
            runInterruptible(Dispatchers.IO) { holder.close() }
        }
    }

    /**
     * Runs one call under a fixed label.
     */
    suspend fun <T> callWithLabel(
        provider: CloudProvider,
        connection: StoredConnection,
        label: String,
        kind: String,
        summaryWhenUnknown: (CloudSession) -> String,
        rejectionWords: (Int) -> String = ::rejectionLabel,
        successNote: (T) -> String,
        work: suspend (CloudSession, (String) -> Unit) -> T
    ): T = callWithRecording(
        provider,
        connection,
        { label },
        kind,
        summaryWhenUnknown,
        rejectionWords,
        successNote,
        work,
    )

    /**
     * Runs one call, collecting the API calls it reports, and records the
     * outcome; the label is read when the record is written.
     */
    suspend fun <T> callWithRecording(
        provider: CloudProvider,
        connection: StoredConnection,
        label: () -> String,
        kind: String,
        summaryWhenUnknown: (CloudSession) -> String,
        rejectionWords: (Int) -> String = ::rejectionLabel,
        successNote: (T) -> String,
        work: suspend (CloudSession, (String) -> Unit) -> T
    ): T {
        val keys = runInterruptible(Dispatchers.IO) { keyStore.getConnection(connection.id) }
        // The reporter callback may be called from more than one thread or coroutine, so names go
        // into a queue that accepts concurrent adds.
        val releaseOnReuse = ConcurrentLinkedQueue<String>()
        val startedAt = clock()
        val result = runWithKeys(provider, connection, keys) { client ->
            try {
                work(client) { releaseOnReuse.add(it) }
            } catch (failure: CodedException) {
                // Repeats are dropped but the first-seen order is kept, so reports a, b, a give
                // "a, b". If nothing was reported, the caller's fallback summary is used instead.
                val summary = releaseOnReuse.distinct().joinToString(", ")
                    .ifEmpty { summaryWhenUnknown(client) }
                // The failure is logged before it is rethrown, and label() is read at this point,
                // so it can reflect whatever the work set.
                recordActivity(connection.id, provider.id, summary, label(), startedAt, rejectionWords(failure.code), failure.message, kind)
                // Only CodedException is recorded and turned into an ApiStatusException with the
                // same code; any other exception passes through with no activity row.
                throw ApiStatusException(failure.code, failure.message)
            }
        }
        // The success path has no fallback, so an empty summary is recorded when the work reported
        // no calls.
        val summary = releaseOnReuse.distinct().joinToString(", ")
        recordActivity(connection.id, provider.id, summary, label(), startedAt, "ok", successNote(result), kind)
        return result
    }

    /**
     * Returns the connection's provider, or stops with a 501 when that
     * provider lacks the capability.
     */
    fun requireCapability(connection: StoredConnection, capability: Capability): CloudProvider {
        val provider = getProvider(connection.provider)
        return if (capability in provider.capabilities) provider else throw ApiStatusException(
            501,
            "${connection.name} is a ${provider.label} connection, and this app can't ${capability.words} through ${provider.label} yet.",
        )
    }

    /**
     * Unwraps a capability's result, or stops with a 501 when it is missing.
     */
    fun <R : Any> requireResult(result: R?, provider: CloudProvider, capability: Capability): R = result
        ?: throw CodedException(501, "This app can't ${capability.words} through ${provider.label} yet.")

    /**
     * Names a 403 as denied, anything else as failed.
     */
    fun rejectionLabel(code: Int): String = if (code == 403) "denied" else "failed"

    /**
     * Runs a probe once on the IO dispatcher and records the result.
     */
    suspend fun <T> checkAccess(
        connection: StoredConnection,
        summaryWhenUnknown: String,
        label: String,
        kind: String,
        work: () -> T
    ): T {
        val startedAt = clock()
        return try {
            val result = runInterruptible(Dispatchers.IO) { work() }
            val record = result as? AccessResult
            // An AccessResult with state "allowed" is logged as "ok", and any other state is
            // logged as it stands. A result of any other type is logged as "ok" with no detail.
            val state = record?.let { if (it.state == "allowed") "ok" else it.state } ?: "ok"
            val detail = record?.detail
            recordActivity(connection.id, connection.provider, summaryWhenUnknown, label, startedAt, state, detail, kind)
            result
        } catch (failure: CodedException) {
            // Here a 401 also counts as denied, while rejectionLabel only treats 403 that way.
            val reason = if (failure.code == 401 || failure.code == 403) "denied" else "failed"
            recordActivity(connection.id, connection.provider, summaryWhenUnknown, label, startedAt, reason, failure.message, kind)
            throw ApiStatusException(failure.code, failure.message)
        }
    }

    /**
     * Writes one row to the activity log; a failure to write is only
     * printed to stderr.
     */
    suspend fun recordActivity(
        connectionId: String,
        provider: String,
        summary: String,
        label: String,
        startedAt: Long,
        status: String,
        detail: String?,
        kind: String
    ) {
        // The duration is clock() minus startedAt; a start of 1000 and a clock of 1250 give 250
        // clock units.
        val entry = CloudActivityResponse(
            UUID.randomUUID().toString(),
            connectionId,
            provider,
            summary,
            label,
            startedAt,
            clock() - startedAt,
            status,
            detail,
            kind
        )
        runInterruptible(Dispatchers.IO) {
            // A failed write is only printed, so logging can never fail the call being recorded.
            runCatching { store.recordActivity(entry) }
                .onFailure { System.err.println("Could not record a cloud call: ${it.message}") }
        }
    }

    /**
     * Finds a connection by id, or stops with a 404.
     */
    suspend fun findConnection(id: String): StoredConnection {
        val connection = runInterruptible(Dispatchers.IO) { store.findConnection(id) }
        return connection ?: throw ApiStatusException(404, "No connection $id.")
    }

    /**
     * Looks up a cloud implementation by name, or stops with a 400.
     */
    fun getProvider(name: String): CloudProvider =
        providers[name]
            ?: throw ApiStatusException(400, "Not a cloud this app reads: $name. It reads ${providers.keys.joinToString()}.")

    /**
     * Refuses a region that is not shaped like the region names clouds use.
     */
    fun checkRegion(region: String) {
        if (!REGION_PATTERN.matches(region)) {
            throw ApiStatusException(400, "$region is not a region name.")
        }
    }

    /**
     * Collapses repeats of one name to that name times how often it came up.
     */
    fun describeCounts(items: Collection<String>): List<String> = items.groupingBy { it }.eachCount()
        .map { (name, count) -> if (count > 1) "$name \u00d7$count" else name }

    companion object {
        /**
         * This needs at least two lowercase letters, then one or more hyphen segments. "us-east-1"
         * passes, while "useast" and "US-EAST-1" fail.
         */
        private val REGION_PATTERN = Regex("^[a-z]{2,}(-[a-z0-9]+)+$")
    }
}

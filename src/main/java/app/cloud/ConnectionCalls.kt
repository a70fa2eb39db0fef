/*
 * Wraps every call to a stored connection. Keys are loaded, a provider session is opened and
 * always closed, the work runs, and an activity row records the calls, label, timing, status and
 * detail. callWithLabel funnels into callWithRecording, which runs through runWithKeys;
 * checkAccess records single probes, and proveAccess runs many in parallel under a semaphore. A
 * CodedException is recorded, then rethrown as an ApiStatusException with the same code. Blocking
 * store, key and session calls run on the IO dispatcher through runInterruptible.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudAccessResponse
import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.cloud.keys.CloudKeyStore
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.store.StoredConnection

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Runs calls against stored cloud connections and records each one
 * in the activity log.
 */
class ConnectionCalls(
    val store: ConnectionStore,
    val keyStore: CloudKeyStore,
    val providers: Map<String, CloudProvider>,
    val clock: () -> Long
) {
    /**
     * Opens a cloud session from the keys you have, runs one action,
     * and closes the session however that action ends.
     */
    suspend fun <T> runWithKeys(provider: CloudProvider, connection: StoredConnection, keys: StoredKeys?, work: suspend (CloudSession) -> T): T {
        // If opening the session throws, no close is attempted, because the try only starts after
        // the session exists.
        val session: CloudSession = runInterruptible(Dispatchers.IO) {
            // Blocking and interruptible: cancelling the caller interrupts the thread that is
            // opening the session.
            provider.openSession(connection, keys)
        }
        // NonCancellable lets the close in finally run even when the caller was cancelled; without
        // it, withContext would throw at once and skip the close.
        return try {
            work(session)
        } finally {
            // Closing sits in finally, so it runs whether the work returns or throws.
            withContext(NonCancellable + Dispatchers.IO) { session.close() }
        }
    }

    /**
     * Runs one call under a fixed label.
     */
    suspend fun <T> callWithLabel(
        provider: CloudProvider,
        connection: StoredConnection,
        label: String?,
        kind: String,
        operation: (CloudSession) -> String,
        rejectionWords: (Int) -> String = ::rejectionLabel,
        summary: (T) -> String,
        work: suspend (CloudSession, (String) -> Unit) -> T
    ): T = callWithRecording(
        provider,
        connection,
        { label },
        kind,
        operation,
        rejectionWords,
        summary,
        work,
    )

    /**
     * Runs one call, collecting the API calls it reports, and records the
     * outcome; the label is read when the record is written.
     */
    suspend fun <T> callWithRecording(
        provider: CloudProvider,
        connection: StoredConnection,
        label: () -> String?,
        kind: String,
        operation: (CloudSession) -> String,
        rejectionWords: (Int) -> String = ::rejectionLabel,
        summary: (T) -> String,
        work: suspend (CloudSession, (String) -> Unit) -> T
    ): T {
        // Keys are read by connection id on the IO dispatcher and handed to runWithKeys along with
        // the connection.
        val keys = runInterruptible(Dispatchers.IO) { keyStore.getKeys(connection.id) }
        // The reporter callback may be called from more than one thread or coroutine, so names go
        // into a queue that accepts concurrent adds.
        val reportedCalls = ConcurrentLinkedQueue<String>()
        // Taken after the keys load, so key lookup time is never in the duration. A success row,
        // written after runWithKeys returns, includes the session's open and close; a failure row,
        // written inside the work block, includes the open but not the close.
        val startedAt = clock()
        val result = runWithKeys(provider, connection, keys) { session ->
            try {
                // The work sees only this add callback, so the queue is its only path for
                // reporting calls.
                work(session) { reportedCalls.add(it) }
            } catch (failure: CodedException) {
                // Repeats are dropped but the first-seen order is kept, so reports a, b, a give
                // "a, b". If nothing was reported, the caller's fallback summary is used instead.
                val calls = reportedCalls.distinct().joinToString(", ")
                    .ifEmpty { operation(session) }
                // The failure is logged before it is rethrown, and label() is read at this point,
                // so it can reflect whatever the work set.
                recordActivity(connection.id, provider.id, calls, label(), startedAt, rejectionWords(failure.code), failure.message, kind)
                // Only CodedException is recorded and turned into an ApiStatusException with the
                // same code; any other exception passes through with no activity row.
                throw ApiStatusException(failure.code, failure.message)
            }
        }
        // The success path has no fallback, so an empty summary is recorded when the work reported
        // no calls.
        val calls = reportedCalls.distinct().joinToString(", ")
        // The work's result, passed through summary, becomes the detail column, while the distinct
        // reported calls fill the summary column.
        recordActivity(connection.id, provider.id, calls, label(), startedAt, "ok", summary(result), kind)
        return result
    }

    /**
     * Returns the connection's provider, or stops with a 501 when that
     * provider lacks the capability.
     */
    fun requireCapability(connection: StoredConnection, capability: Capability): CloudProvider {
        // An unknown provider name stops with a 400 in getProvider before the capability is
        // checked.
        val provider = getProvider(connection.provider)
        return if (capability in provider.capabilities()) provider else throw ApiStatusException(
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
        operation: String,
        label: String?,
        kind: String,
        work: () -> T
    ): T {
        // The start is taken before the switch to IO, so the duration covers both dispatching and
        // the work.
        val startedAt = clock()
        return try {
            // work is an ordinary blocking function; runInterruptible moves it to the IO
            // dispatcher and interrupts it if the caller is cancelled.
            val result = runInterruptible(Dispatchers.IO) { work() }
            val record = result as? AccessResult
            // An AccessResult with state "allowed" is logged as "ok", and any other state is
            // logged as it stands. A result of any other type is logged as "ok" with no detail.
            val state = record?.let { if (it.state == "allowed") "ok" else it.state } ?: "ok"
            val detail = record?.detail
            // The provider column here is the connection's stored provider name, where
            // callWithRecording records provider.id.
            recordActivity(connection.id, connection.provider, operation, label, startedAt, state, detail, kind)
            result
        } catch (failure: CodedException) {
            // Here a 401 also counts as denied, while rejectionLabel only treats 403 that way.
            val reason = if (failure.code == 401 || failure.code == 403) "denied" else "failed"
            recordActivity(connection.id, connection.provider, operation, label, startedAt, reason, failure.message, kind)
            // Only a CodedException is caught, so any other exception escapes without an activity
            // row.
            throw ApiStatusException(failure.code, failure.message)
        }
    }

    /**
     * Runs every enabled probe of [provider] through [session]: a regional probe once per region
     * of the connection, any other once. Each probe is recorded in the activity log. A refused sign-in
     * (401) stops the check; any other refusal is kept as that probe's state.
     */
    suspend fun proveAccess(provider: CloudProvider, connection: StoredConnection, session: CloudSession): List<CloudAccessResponse> {
        // Without configured regions, the provider's default region is the only one. With neither,
        // the list is empty: regional probes get no targets and the others run with a null region.
        val regions = connection.regions.ifEmpty { listOfNotNull(provider.defaultRegion) }
        val targets = provider.probes.filter { it.enabled }.flatMap { probe ->
            if (probe.regional) regions.map { probe to it } else listOf(probe to regions.firstOrNull())
        }
        // At most PROBES_AT_ONCE probes run together; the rest wait for a permit inside their own
        // async blocks.
        val gate = Semaphore(PROBES_AT_ONCE)
        return coroutineScope {
            targets.map { (probe, region) ->
                async {
                    gate.withPermit {
                        // The reported region is null for a non-regional probe, even though its
                        // call received the first region.
                        val where = region.takeIf { probe.regional }
                        try {
                            // checkAccess records the probe and turns a CodedException into the
                            // ApiStatusException caught below.
                            val result = checkAccess(connection, probe.operation, region, "access") { session.checkAccess(probe, region) }
                            CloudAccessResponse(probe.service, probe.label, probe.operation, where, result.state, result.detail)
                        } catch (failure: ApiStatusException) {
                            // Rethrowing a 401 fails the coroutineScope, which cancels the probes
                            // still running or waiting for a permit.
                            if (failure.statusCode == 401) throw failure
                            val state = if (failure.statusCode == 403) "denied" else "failed"
                            // Any other refusal becomes a row, 403 as denied and any other code as
                            // failed, so the list keeps one entry per finished target.
                            CloudAccessResponse(probe.service, probe.label, probe.operation, where, state, failure.message)
                        }
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * Writes one row to the activity log; a failure to write is only
     * printed to stderr.
     */
    suspend fun recordActivity(
        connectionId: String?,
        provider: String,
        summary: String,
        label: String?,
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
        // The duration was fixed when the entry was built, so the time the write takes is not
        // counted.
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
        // A blocking store read moved to IO; a missing id stops with a 404 naming the id.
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
        // matches requires the whole string to fit the pattern, so a single letter such as "a"
        // fails the two-letter start, and "us-east-1a" passes.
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
        /** How many access probes run at the same time. */
        private const val PROBES_AT_ONCE = 8

        /**
         * This needs at least two lowercase letters, then lowercase letters, digits and hyphen
         * segments. AWS "us-east-1", Google "europe-west1" and Azure "eastus2" pass, while
         * "US-EAST-1" and "us-" fail.
         */
        private val REGION_PATTERN = Regex("^[a-z]{2,}[a-z0-9]*(-[a-z0-9]+)*$")
    }
}

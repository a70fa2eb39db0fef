/*
 * Opens an X-Ray trace session for a stored connection and wraps it as an XRayTraceSession.
 * openSession finds the connection, requires its provider to offer TRACES, loads the stored keys
 * and opens the provider session, then resolves the X-Ray operation from that session. Each method
 * of the wrapper first checks the region, then calls the matching operation through checkAccess
 * with the "observability" scope. The caller owns the returned object, and closing it closes the
 * underlying session.
 */
package app.cloud

import com.altatix.client.observability.XRayService
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.store.StoredConnection
import com.altatix.cloud.xray.XRaySummaryPage
import com.altatix.cloud.xray.XRayTraceBatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.time.Instant

/**
 * Opens X-Ray trace sessions for a stored connection that has the TRACES capability.
 */
class XRayTraceReader(private val client: ConnectionCalls) {

    suspend fun openSession(connectionId: String): XRayTraceSession {
        val connection = client.findConnection(connectionId)
        // requireCapability returns the provider that opens the session and that requireResult
        // checks the X-Ray operation against.
        val cloudProvider = client.requireCapability(connection, Capability.TRACES)
        // Loading keys and opening the session run on the IO dispatcher.
        val keys = runInterruptible(Dispatchers.IO) { loadKeys(connectionId) }
        // runInterruptible interrupts the blocking call on this thread when the coroutine is
        // cancelled, so a slow open does not outlive the caller.
        val session = runInterruptible(Dispatchers.IO) { openTraceSession(cloudProvider, connection, keys) }
        // Assigned inside the try so a failed lookup can still reach the catch and close the
        // session.
        val op: XRayOperation
        try {
            // If this lookup fails, the already-open session is closed before rethrowing, keeping
            // code and message as an ApiStatusException.
            op = client.requireResult(session.xrayOperation(), cloudProvider, Capability.TRACES)
        } catch (e: CodedException) {
            session.close()
            // The rethrown ApiStatusException keeps the CodedException's code and message.
            throw ApiStatusException(e.code, e.message)
        }
        // The returned client owns the session, and callers must call close() to release it.
        return object : XRayTraceSession {
            override suspend fun fetchSummary(region: String, from: Instant, to: Instant, filter: String?, nextToken: String?): XRaySummaryPage {
                // Every call checks the region first, then runs under checkAccess with the
                // "observability" scope.
                client.checkRegion(region)
                return client.checkAccess(connection, op.summarizeTracesOperation(), region, "observability") { op.summarizeTraces(region, from, to, filter, nextToken) }
            }

            override suspend fun fetchTraces(region: String, traceIds: List<String>): XRayTraceBatch {
                client.checkRegion(region)
                return client.checkAccess(connection, op.fetchTracesOperation(), region, "observability") { op.fetchTraces(region, traceIds) }
            }

            override suspend fun listServices(region: String, from: Instant, to: Instant): List<XRayService> {
                client.checkRegion(region)
                return client.checkAccess(connection, op.listServicesOperation(), region, "observability") { op.listServices(region, from, to) }
            }

            override fun close() {
                session.close()
            }
        }
    }

    /**
     * When no keys are stored this is null, and it is passed to the provider's openSession as is.
     */
    private fun loadKeys(connectionId: String): StoredKeys? = client.keyStore.getKeys(connectionId)

    private fun openTraceSession(cloudProvider: CloudProvider, connection: StoredConnection, keys: StoredKeys?) = cloudProvider.openSession(connection, keys)

}

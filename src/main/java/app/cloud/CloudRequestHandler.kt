/*
 * Serves cloud browse and read requests: each resolves the stored connection and provider,
 * validates any requested region, picks a region and runs the blocking provider call on
 * Dispatchers.IO through the ConnectionCalls helper. Browse labels its outcome and collects
 * reported messages into a queue summarised in the response. Read loads the connection's keys
 * first, runs the call with them and wraps it in an access check. Both responses are stamped with
 * client.clock().
 */
package app.cloud

import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.response.cloud.CloudBrowseResponse
import com.altatix.client.response.cloud.CloudReadResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.ReadCall
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.store.StoredConnection
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class CloudRequestHandler(
    private val client: ConnectionCalls,
) {
    suspend fun browse(request: CloudBrowseRequest): CloudBrowseResponse {
        val connection = client.findConnection(request.connection)
        val provider = client.getProvider(connection.provider)
        val requestedRegion = request.region
        // Only browse exempts "global" from the region check, and "global" still becomes the
        // region used for the call.
        if (requestedRegion != null && requestedRegion != "global") client.checkRegion(requestedRegion)
        // The region comes from the request, then the connection's first region, then
        // provider.defaultRegion.
        val region = request.region ?: connection.regions.firstOrNull() ?: provider.defaultRegion
        val browseRequest = BrowseCall(
            request.service,
            request.kind,
            request.id,
            request.name,
            region,
            request.parent,
            request.path,
            request.next,
        )
        // A concurrent queue is used because messages are added from the report callback inside
        // the Dispatchers.IO block rather than on the calling coroutine.
        val skipped = ConcurrentLinkedQueue<String>()
        // The capability is checked before callWithLabel runs, unlike read, where it is checked
        // inside checkAccess.
        client.requireCapability(connection, Capability.BROWSE)
        // A 409 status is labelled "not-enabled". Every other status is labelled by
        // client.rejectionLabel.
        val result = client.callWithLabel(
            provider,
            connection,
            region,
            "browse",
            { "${request.service}:browse" },
            { if (it == 409) "not-enabled" else client.rejectionLabel(it) },
            { "${it.entries.size} entries" },
        ) { context, report ->
            val operation =
                client.requireResult(context.browseOperation(), provider, Capability.BROWSE)
            // runInterruptible lets cancelling the coroutine interrupt the blocking browse call.
            runInterruptible(Dispatchers.IO) {
                // Every reported message is kept for the response and passed on.
                operation.browse(browseRequest) {
                    skipped.add(it)
                    report(it)
                }
            }
        }
        return CloudBrowseResponse(
            connection.id,
            request.service,
            request.kind,
            request.id,
            request.name ?: request.id,
            region,
            request.path,
            result.details,
            result.entries,
            result.next,
            result.note,
            client.describeCounts(skipped),
            client.clock(),
        )
    }

    suspend fun read(request: CloudReadRequest): CloudReadResponse {
        val connection: StoredConnection = client.findConnection(request.connection)
        // Here the provider comes from requireCapability's return value, while browse gets it from
        // getProvider.
        val provider = client.requireCapability(connection, Capability.API_READ)
        val requestedRegion = request.region
        if (requestedRegion != null) client.checkRegion(requestedRegion)
        // Keys are loaded before the call so runWithKeys can use them; the key store read blocks,
        // hence the IO dispatcher.
        val keys = runInterruptible(Dispatchers.IO) { client.keyStore.getKeys(connection.id) }
        val region = request.region ?: connection.regions.firstOrNull() ?: provider.defaultRegion
        val readRequest = ReadCall(
            region,
            request.service,
            request.operation,
            request.params,
            request.next,
            request.path
        )
        // For example, service "s3" with operation "list" gives "s3:list", while no operation and
        // path "/a" give "GET /a".
        val details = request.operation?.let { "${request.service}:$it" } ?: "GET ${request.path}"
        val result = client.runWithKeys(provider, connection, keys) {
            // The capability is checked inside checkAccess, so a missing one is answered as a status.
            client.checkAccess(connection, details, readRequest.region, "read") {
                client.requireResult(it.readOperation(), provider, Capability.API_READ).read(readRequest)
            }
        }
        return CloudReadResponse(
            connection.id,
            result.operation,
            readRequest.region,
            result.value,
            result.next,
            result.hidden,
            client.clock(),
        )
    }
}

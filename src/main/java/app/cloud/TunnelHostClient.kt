/*
 * Runs tunnel operations for a stored connection. Each method finds the connection, requires the
 * TUNNELS capability and hands the work to callWithLabel, along with an operation name and a
 * result summary. Blocking provider calls go through runInterruptible on Dispatchers.IO, so
 * coroutine cancellation interrupts the worker thread.
 */
package app.cloud

import com.altatix.cloud.provider.CloudTunnelHost
import com.altatix.cloud.provider.capability.Capability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class TunnelHostClient(private val client: ConnectionCalls) {
    suspend fun listHosts(connectionId: String, region: String): List<CloudTunnelHost> {
        val connection = client.findConnection(connectionId)
        val cloudProvider = client.requireCapability(connection, Capability.TUNNELS)
        return client.callWithLabel(
            cloudProvider, connection, region, "tunnel",
            operation = { session -> session.tunnelOperation()?.listHostsOperation ?: "tunnel" },
            summary = { hosts -> hosts.size.toString() + " hosts" },
        ) { session, logLine ->
            val op = client.requireResult(session.tunnelOperation(), cloudProvider, Capability.TUNNELS)
            // The region and logLine go straight to the provider. A result of three hosts is
            // summarized as "3 hosts".
            runInterruptible(Dispatchers.IO) { op.listTunnelHosts(region, logLine) }
        }
    }

    /**
     * Fetches the tunnel config values for the region.
     */
    suspend fun exchangeSignIn(connectionId: String, region: String, target: String): Map<String, String> {
        val connection = client.findConnection(connectionId)
        val cloudProvider = client.requireCapability(connection, Capability.TUNNELS)
        return client.callWithLabel(
            cloudProvider, connection, region, "tunnel",
            operation = { session -> session.tunnelOperation()?.tunnelConfigOperation ?: "tunnel" },
            summary = { signInNote(target, it) },
        ) { session, logLine ->
            val op = client.requireResult(session.tunnelOperation(), cloudProvider, Capability.TUNNELS)
            val values = runInterruptible(Dispatchers.IO) { op.tunnelConfig(region) }
            // Only the operation is logged, never the config values.
            logLine(op.tunnelConfigOperation)
            values
        }
    }

    private fun signInNote(target: String, values: Map<*, *>): String {
        // The summary names only the target. The values map is never read, so config values stay
        // out of the summary text.
        return "sign-in handed to " + target + " (not kept)"
    }

}

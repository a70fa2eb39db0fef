package app.cloud

import com.altatix.cloud.provider.CloudSecret
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.provider.capability.SecretStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Lists one store's secrets in one region with a session's credentials. */
internal class SecretListTask(
    private val client: ConnectionCalls,
    private val cloudProvider: CloudProvider,
    private val store: SecretStore,
    private val region: String,
) {
    /**
     * Operations are resolved from the session first; the list call runs on the IO pool so
     * cancelling the scan can interrupt it.
     */
    suspend fun listSecrets(session: CloudSession, onRead: (String) -> Unit): List<CloudSecret> {
        val secrets = client.requireResult(session.secretOperation(), cloudProvider, Capability.SECRETS)
        return runInterruptible(Dispatchers.IO) {
            secrets.listSecrets(store, region, onRead)
        }
    }
}

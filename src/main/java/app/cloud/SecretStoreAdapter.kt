/*
 * Adapts each SecretStore reported by CloudApi into a SecretBackend that forwards every call to
 * the manager, keyed by the wrapped store's id. createStores builds one adapter per store, and
 * readSecret turns ApiStatusException into SecretException.
 */
package app.cloud

import com.altatix.cloud.provider.capability.SecretStore
import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep

class SecretStoreAdapter(private val manager: CloudApi, private val store: SecretStore) : SecretBackend {
    override val id: String = store.id

    override val label: String = store.label

    override suspend fun listSecrets(prefix: String?): SecretListing {
        // Listing is the same scan, just with no progress callback.
        return manager.scanSecrets(store.id, prefix)
    }

    override suspend fun scanSecrets(prefix: String?, onStep: (SecretScanStep) -> Unit): SecretListing {
        return manager.scanSecrets(store.id, prefix, onStep)
    }

    override suspend fun readSecret(ref: SecretRef): String {
        try {
            return manager.readSecret(store.id, ref)
        } catch (e: ApiStatusException) {
            // Keeps the status code and message, so callers only need to handle one exception
            // type.
            throw SecretException(e.statusCode, e.message)
        }
    }

    companion object {
        fun createStores(manager: CloudApi): List<SecretBackend> {
            val result = ArrayList<SecretBackend>()
            for (store in manager.secretStores()) {
                result.add(SecretStoreAdapter(manager, store))
            }
            return result
        }
    }


}

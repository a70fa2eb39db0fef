package app.cloud

import com.altatix.cloud.provider.capability.SecretStore
import com.altatix.cloud.store.StoredConnection
import com.altatix.secrets.SecretEntry
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep

/** One account × region's share of a secret scan: list its names and report progress. */
internal class StoreScanTask(
    private val client: ConnectionCalls,
    private val connection: StoredConnection,
    private val cloudProvider: CloudProvider,
    private val store: SecretStore,
    private val region: String,
    private val title: String,
    private val onStep: (SecretScanStep) -> Unit,
    private val filter: String?,
) {
    /**
     * Returns the matched entries with no failure, or no entries and a failure message prefixed
     * with the title. Only ApiStatusException is caught; any other exception reaches the caller.
     */
    suspend fun runScan(): Pair<List<SecretEntry>, String?> {
        onStep(SecretScanStep(store.id, store.label, state = "step", detail = title, summary = "Calling ${store.listOperation} (names only)"))
        return try {
            val found = client.callWithLabel(
                cloudProvider,
                connection,
                region,
                "secrets",
                { store.listOperation },
                summary = { "${it.size} names" },
                work = { session, onRead ->
                    SecretListTask(client, cloudProvider, store, region).listSecrets(session, onRead)
                },
            )
            // The filter arrives already lowercased, and a substring anywhere in the name counts
            // as a match.
            val matched = found.filter { filter == null || it.name.lowercase().contains(filter) }
            val entries = matched.map { secret ->
                SecretEntry(
                    ref = SecretRef(
                        storeId = store.id,
                        name = secret.id,
                        account = connection.id,
                        region = region,
                    ),
                    name = secret.name,
                    entry = store.entry + (secret.type?.let { " · $it" } ?: ""),
                    source = title,
                    description = secret.description,
                    changedAt = secret.changedAt,
                )
            }
            val unit = if (entries.size == 1) "name" else "names"
            onStep(
                SecretScanStep(
                    store.id, store.label, state = "step", detail = title,
                    matches = entries.size, summary = "${store.listOperation}: ${entries.size} $unit",
                ),
            )
            entries to null
        } catch (e: ApiStatusException) {
            // Account/region failure: surface it, spare the rest.
            onStep(SecretScanStep(store.id, store.label, state = "problem", detail = title, summary = e.message))
            emptyList<SecretEntry>() to "$title: ${e.message}"
        }
    }
}

package app.cloud

import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.provider.capability.SecretStore
import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/** Lists secret stores, scans them for secret names, and reads single secret values. */
internal class SecretScanner(private val client: ConnectionCalls) {

    /** Every secret store offered by providers with the secrets capability. */
    fun listSecretStores(): List<SecretStore> =
        client.providers.values
            .filter { Capability.SECRETS in it.capabilities() }
            .flatMap { it.secretStores() }

    /** Walk every account and region connected for the picked store and return names. */
    suspend fun scanSecrets(
        storeId: String,
        filter: String?,
        onStep: (SecretScanStep) -> Unit,
    ): SecretListing = coroutineScope {
        // Map of provider id to that provider's store with this id; only these providers'
        // connections are scanned.
        val stores = client.providers.values
            .mapNotNull { p -> p.secretStores().firstOrNull { it.id == storeId }?.let { p.id to it } }
            .toMap()
        val store = stores.values.firstOrNull()
        // Falls back to the raw id when no provider offers the store.
        val label = store?.label ?: storeId

        onStep(
            SecretScanStep(
                storeId, label, state = "start", detail = "Cloud connections",
                summary = "Checking configured cloud accounts and regions",
            ),
        )

        // Connections are read on the IO pool, and cancelling the scan interrupts the blocking
        // read.
        val connections = runInterruptible(Dispatchers.IO) {
            client.store.listConnections()
        }.filter { it.provider in stores.keys }

        // Lowercased once here, and each task lowercases names, so matching ignores case; null
        // keeps every name.
        val needle = filter?.lowercase()
        val seen = HashSet<String>()
        val targets = connections.flatMap { conn ->
            val p = client.getProvider(conn.provider)
            // Regions come from the connection, else the provider default; with neither, the
            // connection adds no targets.
            conn.regions.ifEmpty { listOfNotNull(p.defaultRegion) }.distinct()
                .filter { seen.add("${conn.provider}:${conn.account ?: conn.accountName ?: conn.id}@$it") }
                .map { Triple(conn, p, it) }
        }
        // Nothing to scan still ends with a done step and zero matches.
        if (targets.isEmpty()) {
            onStep(SecretScanStep(storeId, label, state = "done", detail = "Cloud connections",
                matches = 0, summary = "No connected accounts for $label"))
            return@coroutineScope SecretListing(emptyList())
        }

        val results = targets.map { (conn, p, region) ->
            val s = stores.getValue(p.id)
            val where = "${p.label} ${conn.accountName ?: conn.name} · $region"
            // Targets run concurrently, and awaitAll keeps target order. Tasks catch
            // ApiStatusException, so any other exception cancels the whole scan.
            async {
                StoreScanTask(client, conn, p, s, region, where, onStep, needle)
                    .runScan()
            }
        }.awaitAll()

        val entries = results.flatMap { it.first }
        val failed = results.mapNotNull { it.second }
        val regionWord = if (targets.size == 1) "region" else "regions"
        val unit = if (entries.size == 1) "name" else "names"
        val summary = if (failed.isEmpty()) {
            "${entries.size} $unit across ${targets.size} $regionWord"
        } else {
            "${entries.size} $unit · ${failed.size} failed"
        }
        onStep(
            SecretScanStep(
                storeId, label, state = if (failed.isNotEmpty() && entries.isEmpty()) "error" else "done",
                detail = "${targets.size} account-$regionWord", matches = entries.size, summary = summary,
            ),
        )
        SecretListing(entries, failed)
    }

    /** Read one secret's live value through the connection it was listed from. */
    suspend fun readSecret(storeId: String, ref: SecretRef): String {
        // Scan results carry the connection id in the account field.
        val connectionId = ref.account
            ?: throw ApiStatusException(400, "A cloud secret names the connection it is read through.")
        val connection = client.findConnection(connectionId)
        val cloudProvider = client.requireCapability(connection, Capability.SECRETS)
        val store = cloudProvider.secretStores().firstOrNull { it.id == storeId }
            ?: throw ApiStatusException(
                400,
                "${cloudProvider.label} has no secret store $storeId.",
            )
        // Unlike the scan, this falls back only to the connection's first region, never the
        // provider default.
        val region = ref.region ?: connection.regions.firstOrNull()
            ?: throw ApiStatusException(400, "A cloud secret names its region.")

        return client.callWithLabel(
            cloudProvider, connection, region, "secrets",
            { store.valueOperation },
            summary = { "read ${ref.name} (value not kept)" },
            work = { session, onRead ->
                val secrets = client.requireResult(session.secretOperation(), cloudProvider, Capability.SECRETS)
                runInterruptible(Dispatchers.IO) {
                    secrets.readSecret(store, ref.name, region, onRead)
                }
            },
        )
    }
}

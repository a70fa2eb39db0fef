package app.cloud

import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.request.cloud.CloudSignInRequest
import com.altatix.client.request.cloud.TerraformStateRequest
import com.altatix.client.response.cloud.CloudAccessResponse
import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.client.response.cloud.CloudBreakdownResponse
import com.altatix.client.response.cloud.CloudBrowseResponse
import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.client.response.cloud.CloudDiscoveryResponse
import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.cloud.CloudMetricsResponse
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.client.response.cloud.CloudProviderResponse
import com.altatix.client.response.cloud.CloudReadResponse
import com.altatix.client.response.cloud.CloudSignInResponse
import com.altatix.client.response.cloud.TerraformStateResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.keys.CloudKeyStore
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.provider.CloudTunnelHost
import com.altatix.cloud.provider.Identity
import com.altatix.cloud.provider.capability.SecretStore
import com.altatix.cloud.store.StoredConnection
import com.altatix.cloud.usage.Bill
import com.altatix.cloud.usage.HourlySeries
import com.altatix.cloud.usage.PriceAsk
import com.altatix.cloud.usage.TaggedResource
import com.altatix.notification.Work
import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

/**
 * The cloud API. Discovery, connecting, access checks and sign-in live in this file;
 * each cloud read is handed to its own component, wired here: the clue [scanner], the
 * [inventory], [objects], [terraform], [metrics], [logs], [breakdown], [billing],
 * [secrets], [tunnels] and [diagnostics] readers.
 */
class CloudService(
    val store: ConnectionStore,
    private val keyStore: CloudKeyStore,
    private val openFolder: () -> Path?,
    private val tracker: TaskTracker = TaskTracker.shared(),
    private val environment: CloudEnvironment = CloudEnvironment(),
    private val toolLocator: ToolLocator = ToolLocator(environment),
    private val commands: CommandExecutor = CommandExecutor(toolLocator),
    providers: List<CloudProvider> = ProviderRegistry.createProviders(environment, commands),
    /** Injectable clock for connection, check and sign-in times. */
    private val clock: () -> Long = { System.currentTimeMillis() },
) : CloudApi {
    /** The providers, keyed by id. */
    private val providers = providers.associateBy { it.id }

    // The shared connection logic over the same store, keys, providers and clock.
    private val connections = ConnectionCalls(store, keyStore, this.providers, clock)

    /** The inventory reader. */
    private val inventory = InventoryService(connections)

    /** The clue scanner: finds cloud clues under the open folder, on its own scope. */
    private val scanner = CloudClueCache(CoroutineScope(SupervisorJob() + Dispatchers.IO))

    /** Browses and reads stored objects. */
    private val objects = CloudRequestHandler(connections)

    /** The Terraform state reader. */
    private val terraform = TerraformStateReader(connections, openFolder)

    /** The metrics reader. */
    private val metrics = MetricsQueryService(connections)

    /** The log reader. */
    private val logs = LogsClient(connections)

    /** The cost breakdown reader, built over the inventory, metrics and logs readers. */
    private val breakdown = BreakdownReader(connections, inventory, metrics, logs)

    /** The usage, tag, price and bill reader. */
    private val billing = UsageReader(connections)

    /** The secrets reader: lists the secret stores, scans them and reads single values. */
    private val secrets = SecretScanner(connections)

    /** Lists tunnel hosts and exchanges sign-in codes. */
    private val tunnels = TunnelHostClient(connections)

    /** The trace reader. */
    private val diagnostics = XRayTraceReader(connections)

    /** Hands the cache registry to the inventory reader and the clue scanner. */
    fun registerCaches(cache: CacheRegistry) {
        inventory.register(cache)
        scanner.register(cache)
    }

    /**
     * Signed-in profiles plus the clues found under the open folder, ranked, with each
     * provider's description.
     */
    override suspend fun discover(refresh: Boolean): CloudDiscoveryResponse {
        val root = openFolder()
        // With no open folder there are no clues, but the signed-in profiles are still ranked.
        val clues = root?.let { scanner.loadClues(it, refresh) }.orEmpty()
        // Profile listing blocks, so it runs on IO through runInterruptible, which lets
        // cancellation interrupt it.
        return runInterruptible(Dispatchers.IO) { buildDiscovery(clues) }
    }

    /** Ranks the sign-ins against the clues. */
    private fun buildDiscovery(clues: List<CloudClueResponse>): CloudDiscoveryResponse {
        val profiles = ProfileRanker.rank(collectSignIns(), clues, environment.env)
        val recommended = ProfileRanker.authedProfileRefs(profiles)
        // recommended holds the first ranked ref for each provider.
        return CloudDiscoveryResponse(profiles, clues, recommended, toolLocator.checkAvailability(), providers.values.map { it.buildProvider() })
    }

    /** Describes one provider for the client. */
    private fun CloudProvider.buildProvider(): CloudProviderResponse {
        val facts = facts()
        return CloudProviderResponse(
            id,
            label,
            facts.accountNoun,
            scopeNoun,
            keysKind,
            keyFields,
            capabilities().map { it.id }.sorted(),
            facts.tool.name,
            facts.tool.install,
            facts.tool.setup,
        )
    }

    override suspend fun listConnections(): List<CloudConnectionResponse> =
        runInterruptible(Dispatchers.IO) { loadConnections() }

    override suspend fun connect(request: CloudConnectRequest): CloudConnectionResponse {
        val provider = connections.getProvider(request.provider)

        // The keys the user entered — or nothing, for a cloud signed in with a command.
        val keys = request.keys?.let { provider.loadKeys(it) }

        // The clues found under the open folder, narrowed to this provider.
        val root = openFolder()
        // refresh = false reuses whatever clues the scanner already holds, so connecting does not
        // start a new scan.
        val clues = root?.let { scanner.loadClues(it, refresh = false) }.orEmpty().filter { it.provider == provider.id }

        // Read the profile only when no keys were entered.
        val signedIn = runInterruptible(Dispatchers.IO) {
            signIn(keys, provider, request)
        }

        // The regions named on the form; else the profile's and the clues'; else the provider's default.
        val selectedRegions = request.regions.map { it.trim() }.filter { it.isNotEmpty() }
        // Every region named on the form goes through checkRegion before the draft is built.
        selectedRegions.forEach { connections.checkRegion(it) }
        val regions = selectedRegions.ifEmpty {
            // For example, with no regions on the form, a profile region "r1" and clue regions
            // "r1" and "r2", the list is ["r1", "r2"]. The profile's region comes first and
            // duplicates are dropped.
            listOf(signedIn?.region).plus(clues.mapNotNull { it.region })
                .filterNotNull().distinct().ifEmpty { listOfNotNull(provider.defaultRegion) }
        }
        // A scope is needed only when the provider has a scopeNoun. A blank or whitespace-only
        // form value counts as absent, and if nothing supplies one the call answers 400.
        val scope =
            if (provider.scopeNoun != null) {
                // Where this cloud is read from: named on the form, the profile's, or a clue's.
                request.scope
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: signedIn?.account
                    ?: clues.firstNotNullOfOrNull { it.account }
                    ?: throw ApiStatusException(400, "Say which ${provider.scopeNoun} to read.")
            } else {
                // Providers without a scopeNoun always get a null scope, even when the form sends
                // one.
                null
            }

        // One id keys both the stored keys and the connection row.
        val id = UUID.randomUUID().toString()
        // A blank name falls back to the profile's label, then to "<provider label> keys".
        val name = request.name?.trim().takeIf { !it.isNullOrEmpty() }
            ?: signedIn?.label
            ?: "${provider.label} keys"

        // The identity check runs on the unsaved draft, so nothing is stored when it fails.
        val draft = StoredConnection(
            id = id,
            name = name,
            provider = provider.id,
            ref = signedIn?.ref ?: "keys",
            kind = signedIn?.kind ?: provider.keysKind,
            keysHint = keys?.hint,
            regions = regions,
            scope = scope,
            root = openFolder()?.toString(),
            connectedAt = clock(),
        )
        // The identity check runs inside runWithKeys, so the entered keys are in use before
        // anything is written, and it checks against the first region or against none when the
        // list is empty.
        val identity: Identity = connections.runWithKeys(provider, draft, keys) { user ->
            connections.checkAccess(draft, user.identityOperation, regions.firstOrNull(), "connect") { user.resolveIdentity() }
        }
        // The account, account name and principal come only from the identity check, never from
        // the request.
        val connection = draft.copy(account = identity.account, accountName = identity.accountName, principal = identity.principal)
        // Keys are written before the connection row. If putKeys throws, saveConnection is
        // never reached, so no row is stored for those keys.
        runInterruptible(Dispatchers.IO) { saveConnection(keys, id, connection) }
        return toConnectionResponse(connection)
    }

    override suspend fun getConnection(id: String): CloudConnectionResponse {
        // Probes what a connection allows and stores the result.
        val connection = connections.findConnection(id)
        val provider = connections.getProvider(connection.provider)
        // This is null for a connection signed in with a command, since connect stores keys only
        // when some were entered.
        val keys = runInterruptible(Dispatchers.IO) { loadKeys(id) }
        val work = tracker.begin(
            Work(
                kind = "cloud-access",
                title = "${connection.name} access check",
                root = connection.root,
            ),
        )
        try {
            val access = connections.runWithKeys(provider, connection, keys) { user -> connections.proveAccess(provider, connection, user) }
            val checkedAt = clock()
            // checkedAt is read after the probe finishes, so it marks when the results were known,
            // not when the check started.
            runInterruptible(Dispatchers.IO) { storeConnections(id, access, checkedAt) }
            // For example, 3 of 5 probe entries in state "allowed" gives "3 of 5 reads allowed."
            work.complete("${access.count { it.state == "allowed" }} of ${access.size} reads allowed.")
            return toConnectionResponse(connection.copy(access = access, checkedAt = checkedAt))
        } catch (error: CancellationException) {
            work.cancel()
            throw error
        } catch (error: Exception) {
            // The work entry gets a readable message, and the original error is still rethrown to
            // the caller.
            work.fail(ErrorMessages.describe(error, "The access check could not finish. Try again."))
            throw error
        }
    }

    override suspend fun removeConnection(id: String): List<CloudConnectionResponse> {
        // Removes the connection and its keys, then answers the remaining list.
        runInterruptible(Dispatchers.IO) { deleteConnection(id) }
        // The list is rebuilt after removal, so it comes back sorted the same way as
        // listConnections.
        return listConnections()
    }

    override suspend fun signIn(request: CloudSignInRequest): CloudSignInResponse {
        val provider = connections.getProvider(request.provider)
        val profile =
            runInterruptible(Dispatchers.IO) { findSignIn(provider, request) }
                ?: throw ApiStatusException(404, "No ${provider.label} sign-in named ${request.ref} on this machine.")
        // signInArguments gives the command to run. A null result means the profile does not sign
        // in with a command, so the call answers 400.
        val command = provider.signInArguments(profile)
            ?: throw ApiStatusException(400, "${profile.label} is not signed in with a command: it uses ${profile.kind}.")
        // This is the full command line for the activity record. For example, tool "t" with
        // command ["a", "b"] gives "t a b".
        val said = (listOf(provider.tool) + command).joinToString(" ")
        val work = tracker.begin(Work(kind = "cloud-sign-in", title = "${provider.label} sign-in"))
        val started = clock()
        try {
            // The sign-in command may run for up to SignInWait, which is five minutes.
            val outcome = commands.execute(provider.tool, command, SignInWait)
            connections.recordActivity(
                connectionId = null,
                provider = provider.id,
                summary = said,
                label = null,
                startedAt = started,
                status = if (outcome.ok) "ok" else "failed",
                detail = if (!outcome.ok) outcome.said else null,
                kind = "sign-in",
            )
            // Read the profile again so the answer carries what the sign-in left behind.
            val signIn = runInterruptible(Dispatchers.IO) { findSignIn(provider, request) }
            val label = profile.label
            val detail = "Signing in to $label did not finish. Try again."
            // The raw command output and exit code go only to stderr and the activity record. The
            // client gets the fixed detail message instead.
            if (!outcome.ok) System.err.println("Cloud: sign-in to $label failed (exit ${outcome.code}): ${outcome.said}")
            if (outcome.ok) work.complete("$label is signed in.") else work.fail(detail)
            return CloudSignInResponse(provider = provider.id, ref = profile.ref, signedIn = outcome.ok, command = said, detail = if (!outcome.ok) detail else null, signIn = signIn)
        } catch (error: CancellationException) {
            work.cancel()
            throw error
        } catch (error: Exception) {
            work.fail(ErrorMessages.describe(error, "Signing in did not finish. Try again."))
            throw error
        }
    }

    override suspend fun listInventory(connection: String, service: String?, region: String?, pull: Boolean): List<CloudInventoryResponse> {
        return inventory.fetchInventory(connection, service, region, pull)
    }

    override suspend fun browse(request: CloudBrowseRequest): CloudBrowseResponse {
        return objects.browse(request)
    }

    override suspend fun read(request: CloudReadRequest): CloudReadResponse {
        return objects.read(request)
    }

    override suspend fun terraformState(request: TerraformStateRequest): TerraformStateResponse {
        return terraform.read(request)
    }

    override suspend fun metrics(request: CloudMetricsRequest): CloudMetricsResponse {
        return metrics.queryMetrics(request)
    }

    override suspend fun logs(request: CloudLogsRequest): CloudLogsResponse = logs.fetchLogs(request)

    override suspend fun breakdown(request: CloudBreakdownRequest): CloudBreakdownResponse = breakdown.readBreakdown(request)

    override suspend fun pullUsage(connection: String, region: String, signals: List<String>, ids: Set<String>, days: Int): List<HourlySeries> {
        return billing.loadHourlySeries(connection, region, signals, ids, days)
    }

    override suspend fun listTags(connection: String, region: String): List<TaggedResource> {
        return billing.loadTaggedResources(connection, region)
    }

    override suspend fun prices(connection: String, items: Collection<PriceAsk>): Map<PriceAsk, Double> {
        return billing.loadPrices(connection, items)
    }

    override suspend fun bill(connection: String, days: Int): Bill = billing.loadBill(connection, days)

    override suspend fun listActivity(limit: Int): List<CloudActivityResponse> =
        runInterruptible(Dispatchers.IO) { listActivityFor(limit) }

    override fun secretStores(): List<SecretStore> = secrets.listSecretStores()

    override suspend fun scanSecrets(storeId: String, filter: String?, onStep: (SecretScanStep) -> Unit): SecretListing =
        secrets.scanSecrets(storeId, filter, onStep)

    override suspend fun readSecret(storeId: String, ref: SecretRef): String {
        return secrets.readSecret(storeId, ref)
    }

    suspend fun listHosts(connectionId: String, region: String): List<CloudTunnelHost> = tunnels.listHosts(connectionId, region)

    suspend fun exchangeSignIn(connectionId: String, region: String, target: String): Map<String, String> {
        return tunnels.exchangeSignIn(connectionId, region, target)
    }

    override suspend fun xRayTraces(connection: String): XRayTraceSession {
        return diagnostics.openSession(connection)
    }

    /** Signed-in rosters across providers: a provider failure is logged and the rest still answer. */
    private fun collectSignIns(): List<CloudProfileResponse> {
        // A provider whose listing throws adds no profiles, and the rest are still returned.
        return providers.values.flatMap { provider ->
            runCatching { provider.listProfiles() }.getOrElse {
                System.err.println("Could not read the ${provider.label} sign-ins: ${it.message}")
                emptyList()
            }
        }
    }

    private fun toConnectionResponse(connection: StoredConnection): CloudConnectionResponse {
        val provider = providers[connection.provider]
        // A stored connection whose provider is no longer registered answers with no capabilities.
        val capabilities = provider?.capabilities().orEmpty().map { it.id }.sorted()
        return CloudConnectionResponse(
            id = connection.id,
            name = connection.name,
            provider = connection.provider,
            ref = connection.ref,
            kind = connection.kind,
            keysHint = connection.keysHint,
            regions = connection.regions,
            scope = connection.scope,
            root = connection.root,
            account = connection.account,
            accountName = connection.accountName,
            principal = connection.principal,
            access = connection.access,
            connectedAt = connection.connectedAt,
            checkedAt = connection.checkedAt,
            capabilities = capabilities,
        )
    }

    private fun loadConnections(): List<CloudConnectionResponse> {
        val root = openFolder()
        return store.listConnections()
            .sortedWith(ConnectionOrder(root?.toString()))
            .map { toConnectionResponse(it) }
    }

    private fun loadKeys(id: String): StoredKeys? = keyStore.getKeys(id)

    private fun saveConnection(keys: StoredKeys?, id: String, connection: StoredConnection) {
        keys?.let { keyStore.putKeys(id, it) }
        store.saveConnection(connection)
    }

    private fun storeConnections(id: String, access: List<CloudAccessResponse>, checkedAt: Long) =
        store.updateAccess(id, access, checkedAt)

    // The row is deleted before the keys. If key removal throws, the row is already gone.
    private fun deleteConnection(id: String) {
        store.deleteConnection(id)
        keyStore.removeKeys(id)
    }

    private fun listActivityFor(limit: Int): List<CloudActivityResponse> =
        store.listActivity(limit)

    private fun signIn(keys: StoredKeys?, provider: CloudProvider, request: CloudConnectRequest): CloudProfileResponse? {
        // Entered keys skip the profile lookup entirely. Without keys, the request's ref must
        // match a profile on this machine, or the call answers 404.
        if (keys != null) return null
        return provider.listProfiles().firstOrNull { it.ref == request.ref }
            ?: throw ApiStatusException(404, "No ${provider.label} sign-in named ${request.ref} on this machine.")
    }

    private fun findSignIn(provider: CloudProvider, request: CloudSignInRequest): CloudProfileResponse? =
        provider.listProfiles().firstOrNull { it.ref == request.ref }

    companion object {
        /** How long a sign-in command may run. */
        private val SignInWait: Duration = 5.minutes

        /** Opens the connection database and key file in [dir] and builds the service over them. */
        fun create(dir: Path, openFolder: () -> Path?, tracker: TaskTracker, environment: CloudEnvironment = CloudEnvironment()): CloudService {
            // The connection database is opened with the schema migrations. The keys are kept in a
            // separate JSON file in the same dir.
            val store = ConnectionStore(SqliteDatabase.open(dir.resolve("cloud.db"), CloudSchema.schema))
            return CloudService(store, CloudKeyStore(dir.resolve("cloud-credentials.json")), openFolder, tracker, environment)
        }
    }
}

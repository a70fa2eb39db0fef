/*
 * Pulls the usage of connected cloud accounts into a local SQLite store and answers reads from
 * that store. A pull first filters connections to the open folder and takes a mutex, so only one
 * pull or clear runs at a time. For each connection it saves a running pull record, then reads the
 * inventory, hourly series by region, tags, sizes, prices and the bill. From these it derives
 * daily series, summaries and findings, saves them, and marks the pull done or failed. Read calls
 * run their blocking store work on the IO dispatcher, and the usage response reports whether the
 * mutex is held.
 */
package app.cloud

import com.altatix.client.request.cloud.usage.CloudUsagePullRequest
import com.altatix.client.request.cloud.usage.CloudUsageRowsRequest
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.client.response.cloud.usage.CloudBillRangeResponse
import com.altatix.client.response.cloud.usage.CloudUsagePullResponse
import com.altatix.client.response.cloud.usage.CloudUsageResponse
import com.altatix.client.response.cloud.usage.CloudUsageTableResponse
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.usage.DailySeries
import com.altatix.cloud.usage.HourlySeries
import com.altatix.cloud.usage.PriceAsk
import com.altatix.cloud.usage.PulledResource
import com.altatix.cloud.usage.PulledUsage
import com.altatix.cloud.usage.Sizing
import com.altatix.cloud.usage.TaggedResource
import com.altatix.cloud.usage.UsageRows
import com.altatix.cloud.usage.UsageSummary
import com.altatix.cloud.usage.UsageTarget
import com.altatix.notification.Work
import com.altatix.sqlite.SqliteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * The nowMillis clock stamps pull records, sets the price cache cutoff and gives today's UTC date
 * for the bill, so one injected clock drives all three.
 */
class CloudUsageRepository(
    private val client: CloudApi,
    private val store: UsageRepository,
    private val openFolder: () -> Path?,
    private val tracker: TaskTracker = TaskTracker.shared(),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : UsageService {
    // Guards pulls and clears. tryLock is used instead of lock, so a second request fails at once
    // with 409 instead of waiting behind a pull.
    private val pullLock = Mutex()
    // A second UsageDatabase opened on the same file as the store; it serves the raw query, table
    // listing and row reads.
    private val rows = UsageDatabase(store.database.path)

    // The connection ids come from the folder filter; the suspending client call runs first, then
    // the blocking build runs interruptibly on IO.
    override suspend fun getUsage(): CloudUsageResponse {
        val connections = listConnections().map { it.id }
        return runInterruptible(Dispatchers.IO) { buildUsageResponse(connections) }
    }

    override suspend fun clearUsage(): CloudUsageResponse {
        // A clear while a pull holds the lock is refused rather than deleting rows the pull is
        // still writing.
        if (!pullLock.tryLock()) {
            throw ApiStatusException(409, "A pull is running; clear once it is done.")
        }
        try {
            runInterruptible(Dispatchers.IO) { store.clearAll() }
        } finally {
            pullLock.unlock()
        }
        // The lock is released before the response is built, so its running flag only reflects a
        // pull that started since.
        return getUsage()
    }

    override suspend fun queryRows(sql: String, page: Int): UsageRows =
        runInterruptible(Dispatchers.IO) { rows.runQuery(sql, page) }

    override suspend fun getBillRange(
        start: LocalDate,
        end: LocalDate,
    ): CloudBillRangeResponse {
        // Equal dates pass, so a one-day range is allowed; only an end strictly before the start
        // is rejected.
        if (end < start) throw ApiStatusException(400, "The range ends before it starts.")
        val connections = listConnections()
        return runInterruptible(Dispatchers.IO) { billRange(connections, start, end) }
    }

    override suspend fun listUsageTables(): List<CloudUsageTableResponse> =
        runInterruptible(Dispatchers.IO) { rows.listTables() }

    override suspend fun readRows(request: CloudUsageRowsRequest): UsageRows =
        runInterruptible(Dispatchers.IO) { rows.readRows(request) }

    // Connections made in the open folder; all connections when there is none.
    private suspend fun listConnections(): List<CloudConnectionResponse> {
        // Connections are matched by exact string equality between their root and the path text of
        // the open folder.
        val root = openFolder()?.toString()
        return client.listConnections().filter { root == null || it.root == root }
    }

    override suspend fun pullUsage(request: CloudUsagePullRequest): CloudUsageResponse {
        val days = request.days
        // Inclusive range: 7 and 90 pass, while 6 or 91 get a 400.
        if (days !in 7..90) {
            throw ApiStatusException(400, "Pull 7 to 90 days of usage.")
        }
        // The folder-filtered list is kept for the final response even when a single connection is
        // asked for.
        val all = listConnections()
        val connectionId = request.connection
        val connections =
            if (connectionId == null) {
                all
            } else {
                // A named connection is looked up in the unfiltered list, so it may lie outside
                // the open folder; usageForAll then adds it to the folder's connections.
                listOf(
                    client.listConnections().firstOrNull { it.id == connectionId }
                        ?: throw ApiStatusException(404, "No connection $connectionId."),
                )
            }
        // Only reachable when no connection is named, since the single lookup either yields one
        // connection or throws.
        if (connections.isEmpty()) {
            throw ApiStatusException(400, "Connect a cloud account first: Cloud → Connect.")
        }
        // All validation comes before the lock, so a rejected request never takes or holds it.
        if (!pullLock.tryLock()) {
            throw ApiStatusException(
                409,
                "A pull is already running; it says in the inbox when it is done.",
            )
        }
        // Connections are pulled one after another. A failure rethrown by pullConnection leaves
        // the loop, so later connections are skipped, and finally still releases the lock.
        try {
            // The bill of each provider and account is read once per pull.
            val seenAccounts = mutableSetOf<String>()
            for (connection in connections) {
                pullConnection(connection, request.days, seenAccounts)
            }
        } finally {
            pullLock.unlock()
        }
        // Built after the unlock, so the response normally reports no pull running.
        return runInterruptible(Dispatchers.IO) { usageForAll(all, connections) }
    }

    private suspend fun pullConnection(
        connection: CloudConnectionResponse,
        days: Int,
        seenAccounts: MutableSet<String>,
    ) {
        // Besides stamping the record, startedAt fixes the start of the saved window: for 30 days
        // it lies 2,592,000,000 ms before the pull began.
        val startedAt = nowMillis()
        // The pull is saved as running before any work starts.
        val response =
            CloudUsagePullResponse(
                UUID.randomUUID().toString(),
                connection.id,
                connection.name,
                connection.provider,
                connection.account,
                startedAt,
                null,
                "running",
                days,
                connection.regions,
            )
        // Written before the tracker job begins and before any client call, so a record exists
        // even if the first read throws.
        runInterruptible(Dispatchers.IO) { store.savePull(response) }

        // Each exit below settles this job once: complete on success, cancel on cancellation and
        // fail on any other exception.
        val job =
            tracker.begin(
                Work(
                    "cloud-usage",
                    "${connection.name} usage pull",
                    connection.root,
                ),
            )
        // Notes and calls build up across every step and are saved with the pull record whatever
        // the outcome.
        val notes = mutableListOf<String>()
        val calls = mutableListOf<String>()
        try {
            val inventory = client.listInventory(connection.id, pull = true)
            calls += inventory.flatMap { it.calls }
            for (service in inventory) {
                // Services that are not enabled are skipped without a note. Any other state except
                // allowed gives a note, for example "X in r was not read (s): d" for label X,
                // region r, state s and detail d.
                if (service.state != "allowed" && service.state != "not-enabled") {
                    val region = service.region?.let { " in $it" }.orEmpty()
                    val detail = service.detail?.let { ": $it" }.orEmpty()
                    notes += "${service.label}$region was not read (${service.state})$detail"
                }
            }
            // Only resources of allowed services count; duplicates by service, region and id keep
            // their first occurrence.
            val resources =
                inventory
                    .filter { it.state == "allowed" }
                    .flatMap { service -> service.resources.map { PulledResource(service.service, it) } }
                    .distinctBy { Triple(it.service, it.resource.region, it.resource.id) }

            val caps = connection.capabilities.toSet()
            // First holds the service-tagged hourly series; second holds the regions whose series
            // were read.
            val usage =
                if (Capability.USAGE.id in caps) {
                    loadHourlySeries(connection, resources, days, notes)
                } else {
                    notes +=
                        "Usage of ${ProviderRegistry.labelFor(connection.provider)} resources is not pulled yet."
                    // Without the usage capability there are no series and no pulled regions.
                    listOf<Pair<String, HourlySeries>>() to emptySet<String>()
                }

            // Tags are read only under the usage capability, like the series.
            val tags = if (Capability.USAGE.id in caps) loadTaggedResources(connection, resources, notes) else emptyList()
            // Only the first part of the enrichment pair is used here.
            val baseResources =
                ResourceEnricher.enrichResources(resources, usage.first, tags, connection.account).first
            // Sizings are keyed by the (region, id) pair, which both lookups below rebuild.
            val sizings = SizingCalculator.buildSizings(baseResources)
            val prices =
                if (Capability.PRICES.id in caps) {
                    // Only sizings with an ask take part, and the set removes duplicate asks
                    // before the price read.
                    loadPrices(connection, sizings.values.mapNotNull { it.ask }.toSet(), notes = notes)
                } else {
                    emptyMap<PriceAsk, Double>()
                }
            // Resources without a sizing pass through unchanged; the others take size, nodes and
            // an hourly price that stays null when nothing was priced.
            val pulled =
                baseResources.map { item ->
                    val sizing = sizings[item.resource.region to item.resource.id]
                    if (sizing == null) {
                        item
                    } else {
                        item.copy(size = sizing.size, nodes = sizing.nodes, hourlyUsd = prices.priceFor(sizing))
                    }
                }
            // Series whose signal is unknown to the registry are dropped, and each daily series is
            // built with its signal's stat.
            val dailySeries =
                usage.first.mapNotNull { (service, series) ->
                    SignalRegistry.findById(series.signal)?.let { service to DailySeries.fromHourly(series, it.stat) }
                }
            // The summary keeps the signals the usage targets name; the other catalog signals stay in the metrics.
            val targetSignals = UsageTargets.targets.flatMap { it.signals }.toSet()
            val summaries =
                dailySeries.filter { it.second.signal in targetSignals }.mapNotNull { (service, series) ->
                    SignalRegistry.findById(series.signal)?.let {
                        UsageSummary.buildUsageSummary(series, service, it.label, it.unit, it.stat)
                    }
                }
            // A refused bill read leaves a note and the pull goes on without the bill.
            val bill =
                if (Capability.BILL.id in caps && connection.account != null && seenAccounts.add("${connection.provider}:${connection.account}")) {
                    try {
                        val fetched = client.bill(connection.id, days)
                        calls += fetched.calls
                        for (note in fetched.notes) {
                            // The first letter is lowered after the "The bill" prefix: "Forecast
                            // missing" becomes "The bill forecast missing". buildUsageResponse
                            // later selects bill notes by this prefix.
                            notes += "The bill ${note.replaceFirstChar { it.lowercase(Locale.ROOT) }}"
                        }
                        fetched
                    } catch (failure: ApiStatusException) {
                        if (failure.statusCode == 403) {
                            notes +=
                                "The bill was not read: the role needs ce:GetCostAndUsage and ce:GetCostForecast (AWSBillingReadOnlyAccess has them)."
                        } else {
                            notes += "The bill was not read: ${failure.message}"
                        }
                        null
                    }
                } else {
                    null
                }
            // One instant serves as both the analysis time and the saved finish time of the usage.
            val finishedAt = nowMillis()
            // Findings are analysed on the raw resources, then priced and sized the same way as
            // the pulled items.
            val findings =
                FindingAnalyzer.analyze(connection.id, resources, summaries, days, usage.second, Instant.ofEpochMilli(finishedAt))
                    .map { finding ->
                        val sizing = sizings[finding.region to finding.resource]
                        if (sizing == null) {
                            finding
                        } else {
                            finding.copy(size = sizing.size, nodes = sizing.nodes, hourlyUsd = prices.priceFor(sizing))
                        }
                    }
            // Usage and the done record share one IO block; if saveUsage throws, the done record
            // is never written and the generic catch marks the pull failed.
            runInterruptible(Dispatchers.IO) {
                store.saveUsage(
                    PulledUsage(
                        connection.id,
                        connection.account,
                        pulled,
                        usage.first,
                        dailySeries,
                        summaries,
                        findings,
                        bill,
                        finishedAt,
                        startedAt - days * 86_400_000L,
                    ),
                )
                // The clock is read again here, so the record's finish time can trail the usage's
                // by the time the save took.
                store.savePull(
                    response.copy(finishedAt = nowMillis(), state = "done", calls = calls.countRepeats(), notes = notes),
                )
            }
            // For example, 12 resources with 3 findings whose verdict is not "in-use" give "12
            // resources, 3 to look at."
            job.complete("${resources.size} resources, ${findings.count { it.verdict != "in-use" }} to look at.")
        } catch (cancelled: CancellationException) {
            // NonCancellable lets the failed record be written inside a cancelled coroutine; the
            // rethrow then keeps the cancellation propagating.
            withContext(NonCancellable + Dispatchers.IO) {
                store.savePull(
                    response.copy(finishedAt = nowMillis(), state = "failed", calls = calls.countRepeats(), notes = notes + "Stopped."),
                )
            }
            job.cancel()
            throw cancelled
        } catch (failure: Exception) {
            // The error is recorded and reported, then rethrown so the caller's loop stops and the
            // lock is released.
            failPullWithError(response, calls, notes, failure)
            job.fail(ErrorMessages.describe(failure, "The usage pull of ${connection.name} could not finish. Try again."))
            throw failure
        }
    }

    private suspend fun loadHourlySeries(
        connection: CloudConnectionResponse,
        resources: List<PulledResource>,
        days: Int,
        notes: MutableList<String>,
    ): Pair<List<Pair<String, HourlySeries>>, Set<String>> =
        coroutineScope {
            // Resources are pulled by region, at most four regions at a time; the second component
            // is the set of regions whose series were read.
            val (results, regions) = PullUsageGroups(resources, notes, this@CloudUsageRepository, connection, days).runSuspend(this)
            // Kinds with no usage target are counted for the note and get no series.
            val skippedUnknownType = resources.count { UsageTargets.findTarget(it.service, it.resource) == null }
            if (skippedUnknownType > 0) {
                notes += "$skippedUnknownType resources have no utilization signal vendored yet, so they are sized, not sampled."
            }
            // Empty series are dropped, but their regions stay in the set of regions read.
            results.filter { it.second.values.isNotEmpty() } to regions
        }

    /**
     * The series of one region's [targets] (region, target, metric name) over the last [days] days, each paired
     * with its target's service. A refused read leaves the region out with a note instead of failing the pull.
     */
    internal suspend fun pullGroup(
        targets: List<Triple<String, UsageTarget, String>>,
        connection: CloudConnectionResponse,
        region: String,
        days: Int,
    ): Triple<String, List<Pair<String, HourlySeries>>?, String?> {
        // Every catalog signal of a target's service is asked for in the same call, so the metrics views fill.
        val signalsOf = targets.map { it.second.service }.distinct().associateWith { service -> AwsSignalCatalog.findSignals(service).map { it.id } }
        val signals = signalsOf.values.flatten().distinct()
        val series =
            try {
                // Signals are asked once for the region as a union, with the metric names
                // deduplicated by the set.
                client.pullUsage(connection.id, region, signals, targets.map { it.third }.toSet(), days)
            } catch (failure: ApiStatusException) {
                val reason =
                    if (failure.statusCode == 403) {
                        "the pull needs cloudwatch:ListMetrics, cloudwatch:GetMetricData"
                    } else {
                        failure.message
                    }
                // Returns early with no series and a note, so one region's refusal does not end
                // the pull.
                return Triple(region, null, "Usage in $region was not read: $reason")
            }
        // A series answers a target whose metric name is its resource, or "cluster/*" for a cluster's services.
        fun answers(item: HourlySeries, metric: String) = item.resource == metric || "${item.resource.substringBefore('/')}/*" == metric
        // A series is keyed by the service of the target that asked for its signal and resource.
        val keyed =
            series.mapNotNull { item ->
                targets.firstOrNull { (_, target, metric) -> item.signal in signalsOf.getValue(target.service) && answers(item, metric) }
                    ?.let { it.second.service to item }
            }
        // Counts targets with no non-empty series: with 5 targets, 2 of them empty, the note reads
        // "2 resources in …".
        val noSeries = targets.count { (_, _, metric) -> keyed.none { (_, item) -> answers(item, metric) && item.values.isNotEmpty() } }
        val note =
            if (noSeries > 0) {
                "$noSeries resources in $region reported no metric data for the window: too new, stopped for the whole window, or owned by another login."
            } else {
                null
            }
        return Triple(region, keyed, note)
    }

    private suspend fun loadTaggedResources(
        connection: CloudConnectionResponse,
        resources: List<PulledResource>,
        notes: MutableList<String>,
    ): List<TaggedResource> =
        coroutineScope {
            // One refused tag read in any region discards the tags of every region and leaves a
            // single note.
            try {
                // One async read runs per distinct region, and resources without a region are
                // skipped. awaitAll fails on the first exception and coroutineScope cancels the
                // rest; only ApiStatusException becomes a note.
                resources
                    .mapNotNull { it.resource.region }
                    .distinct()
                    .map { region -> async(Dispatchers.IO) { client.listTags(connection.id, region) } }
                    .awaitAll()
                    .flatten()
            } catch (failure: ApiStatusException) {
                notes += "Tags were not read: ${failure.message}"
                emptyList()
            }
        }

    // Prices for the asks: cached ones younger than a week, the rest from the
    // client. A refused price read leaves a note and no prices.
    private suspend fun loadPrices(
        connection: CloudConnectionResponse,
        asks: Set<PriceAsk>,
        notes: MutableList<String>,
    ): Map<PriceAsk, Double> {
        // No asks means no store or client access at all.
        if (asks.isEmpty()) return emptyMap()
        // The cutoff is 7 × 86,400,000 = 604,800,000 ms before now.
        val cached = runInterruptible(Dispatchers.IO) { store.loadPrices(nowMillis() - 7 * 86_400_000L) }
        val missing = asks - cached.keys
        // The cache may hold prices for other asks, so the result is narrowed to the asked ones.
        if (missing.isEmpty()) return cached.filterKeys(asks::contains)

        val fresh =
            try {
                // Only asks missing from the cache reach the client.
                client.prices(connection.id, missing)
            } catch (failure: ApiStatusException) {
                notes +=
                    if (failure.statusCode == 403) {
                        "Prices were not read: the role needs pricing:GetProducts."
                    } else {
                        "Prices were not read: ${failure.message}"
                    }
                emptyMap<PriceAsk, Double>()
            }
        if (fresh.isNotEmpty()) {
            // Fresh prices are stamped with the current time, which starts their week in the
            // cache.
            runInterruptible(Dispatchers.IO) { store.savePrices(fresh, nowMillis()) }
        }
        // Cached and fresh keys do not overlap, since only missing asks were fetched.
        return cached.filterKeys(asks::contains) + fresh
    }

    // Accounts come from the saved pulls, and the bill is built for today's date in UTC.
    private fun buildUsageResponse(connectionIds: List<String>): CloudUsageResponse {
        val pulls = store.findPulls(connectionIds)
        val accounts = pulls.mapNotNull { it.account }.distinct()
        val today = Instant.ofEpochMilli(nowMillis()).atOffset(ZoneOffset.UTC).toLocalDate()
        val databaseFile = store.database.path.toAbsolutePath().toString()
        val bill = CloudBillBuilder.buildBill(store.findCosts(accounts), store.findForecasts(accounts), today)
        // Only notes starting with "The bill" count as bill notes, which is why pullConnection
        // prefixes them that way.
        val billNotes = pulls.flatMap { pull -> pull.notes.filter { it.startsWith("The bill") } }
        return CloudUsageResponse(databaseFile, pulls, bill, billNotes, store.findFindings(connectionIds), pullLock.isLocked)
    }

    // The ids of both lists are joined and deduplicated, so a named connection outside the folder
    // still shows.
    private fun usageForAll(
        all: List<CloudConnectionResponse>,
        pulled: List<CloudConnectionResponse>,
    ): CloudUsageResponse = buildUsageResponse((all + pulled).map { it.id }.distinct())

    private fun billRange(
        connections: List<CloudConnectionResponse>,
        start: LocalDate,
        end: LocalDate,
    ): CloudBillRangeResponse {
        // Accounts come from saved pulls, so an account never pulled contributes no costs to the
        // range.
        val accounts = store.findPulls(connections.map { it.id }).mapNotNull { it.account }.distinct()
        return CloudBillBuilder.buildBillRange(store.findCosts(accounts), start, end)
    }

    // Hourly price times nodes: 0.10 on 3 nodes gives 0.30. The result is null when the sizing has
    // no ask or its ask has no price.
    private fun Map<PriceAsk, Double>.priceFor(sizing: Sizing): Double? =
        sizing.ask?.let { ask -> this[ask]?.times(sizing.nodes) }

    private suspend fun failPullWithError(
        response: CloudUsagePullResponse,
        calls: List<String>,
        notes: List<String>,
        cause: Exception,
    ) {
        runInterruptible(Dispatchers.IO) {
            // The exception's message becomes the last note, or a fixed text when it has none.
            store.savePull(response.copy(finishedAt = nowMillis(), state = "failed", calls = calls.countRepeats(), notes = notes + (cause.message ?: "The pull failed.")))
        }
    }

    // Repeated calls collapse into one entry with their count.
    private fun Collection<String>.countRepeats(): List<String> =
        this
            .groupingBy { it }
            .eachCount()
            .map { (context, attempts) -> if (attempts > 1) "$context ×$attempts" else context }

    companion object {
        /**
         * Opens cloud-usage.db in dir with the schema and creates its views. interruptRunning is
         * applied to the store before the repository is built, and the default clock is used.
         */
        fun create(
            client: CloudApi,
            dir: Path,
            openFolder: () -> Path?,
            tracker: TaskTracker,
        ): CloudUsageRepository {
            val database = SqliteDatabase.open(dir.resolve("cloud-usage.db"), CloudUsageSchema.schema)
            CloudUsageSchema.createViews(database)
            return CloudUsageRepository(
                client = client,
                store =
                    UsageRepository(
                        database,
                    ).apply { interruptRunning() },
                openFolder = openFolder,
                tracker = tracker,
            )
        }
    }
}

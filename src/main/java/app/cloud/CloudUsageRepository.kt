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
import com.altatix.notification.Work
import com.altatix.sqlite.SqliteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

class CloudUsageRepository(
    private val client: CloudApi,
    private val store: UsageRepository,
    private val dbPath: () -> Path?,
    private val tracker: TaskTracker = TaskTracker.shared(),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : UsageService {
    // Only tryLock is used on this lock, so a second pull or clear is refused, not queued.
    // isLocked is reported to clients as "pull running".
    private val pullLock = Mutex()
    // Row queries open their own handle on the same file the store uses.
    private val rows = UsageDatabase(store.database.path)

    override suspend fun getUsage(): CloudUsageResponse {
        val connections = listConnections().map { it.id }
        return runInterruptible(Dispatchers.IO) { buildUsageResponse(connections) }
    }

    override suspend fun getUsageSummary(): CloudUsageResponse {
        // tryLock fails fast with 409 instead of waiting, so the stored data is never cleared
        // while a pull is writing to it.
        if (!pullLock.tryLock()) {
            throw ApiStatusException(409, "A pull is running; clear once it is done.")
        }
        try {
            runInterruptible(Dispatchers.IO) { store.clearAll() }
        } finally {
            pullLock.unlock()
        }
        return getUsage()
    }

    override suspend fun queryRows(query: String, limit: Int): UsageRows =
        runInterruptible(Dispatchers.IO) { rows.runQuery(query, limit) }

    override suspend fun getBillRange(
        start: LocalDate,
        end: LocalDate,
    ): CloudBillRangeResponse {
        // A one-day range, where end equals start, is allowed.
        if (end < start) throw ApiStatusException(400, "The range ends before it starts.")
        val connections = listConnections()
        return runInterruptible(Dispatchers.IO) { billRange(connections, start, end) }
    }

    override suspend fun listUsageTables(): List<CloudUsageTableResponse> =
        runInterruptible(Dispatchers.IO) { rows.listTables() }

    override suspend fun readRows(request: CloudUsageRowsRequest): UsageRows =
        runInterruptible(Dispatchers.IO) { rows.readRows(request) }

    // Connections of this database's root; all connections when there is no root.
    private suspend fun listConnections(): List<CloudConnectionResponse> {
        val root = dbPath()?.toString()
        return client.listConnections().filter { root == null || it.root == root }
    }

    override suspend fun pullUsage(request: CloudUsagePullRequest): CloudUsageResponse {
        val days = request.days
        // Both 7 and 90 are allowed.
        if (days !in 7..90) {
            throw ApiStatusException(400, "Pull 7 to 90 days of usage.")
        }
        val all = listConnections()
        val connectionId = request.connection
        val connections =
            if (connectionId == null) {
                all
            } else {
                // The given id is looked up among every connection, not only this root's.
                // usageForAll later adds it to the root's ids so the result shows it.
                listOf(
                    client.listConnections().firstOrNull { it.id == connectionId }
                        ?: throw ApiStatusException(404, "No connection $connectionId."),
                )
            }
        // This check comes before the lock, so a failing request never holds it.
        if (connections.isEmpty()) {
            throw ApiStatusException(400, "Connect a cloud account first: Cloud → Connect.")
        }
        if (!pullLock.tryLock()) {
            throw ApiStatusException(
                409,
                "A pull is already running; it says in the inbox when it is done.",
            )
        }
        try {
            // The bill of each provider and account is read once per pull.
            val seenAccounts = mutableSetOf<String>()
            for (connection in connections) {
                // Connections are pulled one after another. A connection that fails rethrows, so
                // the connections after it are not pulled, and the lock is still released.
                pullConnection(connection, request.days, seenAccounts)
            }
        } finally {
            pullLock.unlock()
        }
        return runInterruptible(Dispatchers.IO) { usageForAll(all, connections) }
    }

    private suspend fun pullConnection(
        connection: CloudConnectionResponse,
        days: Int,
        seenAccounts: MutableSet<String>,
    ) {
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
        // The pull is stored as running before the tracker job starts, so it shows even if the
        // work fails at once.
        runInterruptible(Dispatchers.IO) { store.savePull(response) }

        val job =
            tracker.begin(
                Work(
                    "cloud-usage",
                    "${connection.name} usage pull",
                    connection.root,
                ),
            )
        val notes = mutableListOf<String>()
        val calls = mutableListOf<String>()
        try {
            val inventory = client.listInventory(connection.id, pull = true)
            calls += inventory.flatMap { it.calls }
            for (service in inventory) {
                // "not-enabled" services are skipped silently. Any other state that is not
                // "allowed" leaves a note.
                if (service.state != "allowed" && service.state != "not-enabled") {
                    val region = service.region?.let { " in $it" }.orEmpty()
                    val detail = service.detail?.let { ": $it" }.orEmpty()
                    notes += "${service.label}$region was not read (${service.state})$detail"
                }
            }
            // Only services in the "allowed" state give resources. A resource listed twice under
            // the same service, region and id is kept once, and the first one wins.
            val resources =
                inventory
                    .filter { it.state == "allowed" }
                    .flatMap { service -> service.resources.map { PulledResource(service.service, it) } }
                    .distinctBy { Triple(it.service, it.resource.region, it.resource.id) }

            val caps = connection.capabilities.toSet()
            val usage =
                if (Capability.USAGE.id in caps) {
                    loadHourlySeries(connection, resources, days, notes)
                } else {
                    notes +=
                        "Usage of ${ProviderRegistry.labelFor(connection.provider)} resources is not pulled yet."
                    // Without the usage capability there are no series and no tag keys.
                    listOf<Pair<String, HourlySeries>>() to emptySet<String>()
                }

            // Tags are read only for connections with the usage capability.
            val tags = if (Capability.USAGE.id in caps) loadTaggedResources(connection, resources, notes) else emptyList()
            val baseResources =
                ResourceEnricher.enrichResources(resources, usage.first, tags, connection.account).component1()
            val sizings = SizingCalculator.buildSizings(baseResources)
            val prices =
                if (Capability.PRICES.id in caps) {
                    loadPrices(connection, sizings.values.mapNotNull { it.ask }.toSet(), notes = notes)
                } else {
                    emptyMap<PriceAsk, Double>()
                }
            val pulled =
                baseResources.map { item ->
                    val sizing = sizings[item.resource.region to item.resource.id]
                    // Resources with no sizing for their region and id are kept unchanged.
                    if (sizing == null) {
                        item
                    } else {
                        item.copy(size = sizing.size, nodes = sizing.nodes, price = prices.priceFor(sizing))
                    }
                }
            // Series whose signal is unknown to SignalRegistry get no daily series and no summary.
            val dailySeries =
                usage.first.mapNotNull { (id, series) ->
                    SignalRegistry.findById(series.signal)?.let { id to DailySeries.fromHourly(series, it.stat) }
                }
            val summaries =
                dailySeries.mapNotNull { (id, series) ->
                    SignalRegistry.findById(series.signal)?.let {
                        UsageSummary.buildUsageSummary(series, id, it.label, it.unit, it.stat)
                    }
                }
            // A refused bill read leaves a note and the pull goes on without the bill.
            val bill =
                if (Capability.BILL.id in caps && connection.account != null && seenAccounts.add("${connection.provider}:${connection.account}")) {
                    try {
                        val fetched = client.bill(connection.id, days)
                        calls += fetched.calls
                        for (note in fetched.notes) {
                            // "Forecast is partial" becomes "The bill forecast is partial".
                            notes += "The bill ${note.replaceFirstChar { it.lowercase(Locale.ROOT) }}"
                        }
                        fetched
                    } catch (failure: ApiStatusException) {
                        // Only ApiStatusException is turned into a note. Other failures propagate
                        // and fail the pull.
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
            val finishedAt = nowMillis()
            val findings =
                FindingAnalyzer.analyze(connection.id, resources, summaries, days, usage.second, Instant.ofEpochMilli(finishedAt))
                    .map { finding ->
                        val sizing = sizings[finding.region to finding.resource]
                        if (sizing == null) {
                            finding
                        } else {
                            finding.copy(size = sizing.size, nodes = sizing.nodes, price = prices.priceFor(sizing))
                        }
                    }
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
                store.savePull(
                    response.copy(finishedAt = nowMillis(), state = "done", calls = calls.countRepeats(), notes = notes),
                )
            }
            // Only findings whose verdict is not "in-use" count as to look at.
            job.finish("${resources.size} resources, ${findings.count { it.verdict != "in-use" }} to look at.")
        } catch (cancelled: CancellationException) {
            runInterruptible(Dispatchers.IO) {
                store.savePull(
                    response.copy(finishedAt = nowMillis(), state = "failed", calls = calls.countRepeats(), notes = notes + "Stopped."),
                )
            }
            job.cancel()
            throw cancelled
        } catch (failure: Exception) {
            failPullWithError(response, calls, notes, failure)
            job.fail(FailureMessages.describe(failure, "The usage pull of ${connection.name} could not finish. Try again."))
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
            val to = Instant.ofEpochMilli(nowMillis())
            // The window is computed in Long: 90 days is 7,776,000,000 ms, which would overflow an
            // Int product.
            val fromMillis = to.toEpochMilli() - days * 86_400_000L
            val tagKeys = mutableSetOf<String>()
            var skippedUnknownType = 0
            var skippedNoSeries = 0
            var deniedSignal: String? = null
            val results =
                resources
                    .groupBy { it.resource.region }
                    .flatMap { (region, group) ->
                        // Resources without a namespace of their own take the first one of their region.
                        val namespace = group.firstNotNullOfOrNull { it.resource.namespace }
                        val targets =
                            group.mapNotNull { item ->
                                val signal = CloudInventory.signalForKind(item.resource.kind)
                                // Kinds with no signal are counted for the note and get no metric
                                // target.
                                if (signal == null) {
                                    skippedUnknownType += 1
                                    null
                                } else {
                                    item to signal.id
                                }
                            }
                        targets.map { (item, signalId) ->
                            item to
                                async(Dispatchers.IO) {
                                    MetricTarget(
                                        service = item.service,
                                        id = item.resource.id,
                                        region = region,
                                        signal = signalId,
                                        namespace = item.resource.namespace ?: namespace,
                                        createdAt = item.resource.createdAt,
                                    )
                                }
                        }.chunked(16).flatMap { chunk ->
                            val readings =
                                try {
                                    // At most 16 targets go in one usage call. For example, 40
                                    // resources in a region make calls of 16, 16 and 8.
                                    client.usage(connection.id, region, targets = chunk.map { it.second }.awaitAll(), from = Instant.ofEpochMilli(fromMillis), to = to)
                                } catch (failure: ApiStatusException) {
                                    if (failure.statusCode == 403) {
                                        deniedSignal =
                                            failure.detail
                                                ?: "the pull needs cloudwatch:ListMetrics, cloudwatch:DescribeAlarms"
                                    }
                                    // Every refused metric read becomes an IllegalStateException,
                                    // so no ApiStatusException handler above catches it and the
                                    // whole pull fails.
                                    throw IllegalStateException(deniedSignal ?: failure.message ?: "Metrics were not read.")
                                }
                            // Readings are paired with targets by position, and zip stops at the
                            // shorter list, so the client has to answer one reading per target in
                            // the same order.
                            chunk.zip(readings) { (item, _), series ->
                                tagKeys += series.tagKeys
                                if (!series.found) skippedNoSeries += 1
                                val points =
                                    series.points.filter {
                                        // Both ends are inclusive, so points outside [from, to]
                                        // are dropped.
                                        !it.d.isBefore(Instant.ofEpochMilli(fromMillis)) && !it.d.isAfter(to)
                                    }
                                item.resource.id to
                                    HourlySeries(
                                        signal = series.signal,
                                        points = points.map { point -> point.d to point.v },
                                        sampleCount = series.sampleCount,
                                        stat = series.stat,
                                    )
                            }
                        }
                    }
                    .filter { it.second.points.isNotEmpty() }
            if (skippedUnknownType > 0) {
                notes += "$skippedUnknownType resources have no utilization signal vendored yet, so they are sized, not sampled."
            }
            if (skippedNoSeries > 0) {
                notes +=
                    "$skippedNoSeries resources reported no metric data for the window: too new, stopped for the whole window, or owned by another login."
            }
            results to tagKeys
        }

    private suspend fun loadTaggedResources(
        connection: CloudConnectionResponse,
        resources: List<PulledResource>,
        notes: MutableList<String>,
    ): List<TaggedResource> =
        coroutineScope {
            // One refused tag read in any chunk discards the tags of every region and leaves a
            // single note.
            try {
                resources
                    .groupBy { it.resource.region }
                    .flatMap { (region, group) ->
                        group.map { item ->
                            async(Dispatchers.IO) {
                                TagTarget(id = item.resource.id, kind = item.resource.kind, region = region)
                            }
                        }.chunked(16).flatMap { chunk ->
                            chunk.awaitAll().let { client.refreshTags(connection.id, it) }
                        }
                    }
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
        if (asks.isEmpty()) return emptyMap()
        // Prices saved more than 7 days ago (604,800,000 ms) are not used.
        val cached = runInterruptible(Dispatchers.IO) { store.loadPrices(nowMillis() - 7 * 86_400_000L) }
        val missing = asks - cached.keys
        // The cache may hold prices for other asks, and only the asked ones are returned.
        if (missing.isEmpty()) return cached.filterKeys(asks::contains)

        val fresh =
            try {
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
            runInterruptible(Dispatchers.IO) { store.savePrices(fresh, nowMillis()) }
        }
        // When the client call is refused, the cached prices for these asks are still returned.
        return cached.filterKeys(asks::contains) + fresh
    }

    private fun buildUsageResponse(connectionIds: List<String>): CloudUsageResponse {
        val pulls = store.pullsFor(connectionIds)
        val accounts = pulls.mapNotNull { it.account }.distinct()
        // "Today" is the UTC date, not the local one.
        val today = Instant.ofEpochMilli(nowMillis()).atOffset(ZoneOffset.UTC).toLocalDate()
        val databaseFile = store.database.path.toAbsolutePath().toString()
        val bill = BillSummaryBuilder.build(store.billsFor(accounts), store.costsFor(accounts), today)
        // Bill notes are picked by their "The bill" prefix, so every bill note written during a
        // pull must keep that opening.
        val billNotes = pulls.flatMap { pull -> pull.notes.filter { it.startsWith("The bill") } }
        return CloudUsageResponse(databaseFile, pulls, bill, billNotes, store.usageFor(connectionIds), pullLock.isLocked)
    }

    private fun usageForAll(
        all: List<CloudConnectionResponse>,
        pulled: List<CloudConnectionResponse>,
    ): CloudUsageResponse = buildUsageResponse((all + pulled).map { it.id }.distinct())

    private fun billRange(
        connections: List<CloudConnectionResponse>,
        start: LocalDate,
        end: LocalDate,
    ): CloudBillRangeResponse {
        val accounts = store.pullsFor(connections.map { it.id }).mapNotNull { it.account }.distinct()
        return BillRangeBuilder.build(store.billsFor(accounts), start, end)
    }

    private fun Map<PriceAsk, Double>.priceFor(sizing: Sizing): Double? =
        sizing.ask?.let { ask -> this[ask]?.times(sizing.nodes) }

    private suspend fun failPullWithError(
        response: CloudUsagePullResponse,
        calls: List<String>,
        notes: List<String>,
        cause: Exception,
    ) {
        runInterruptible(Dispatchers.IO) {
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
        fun create(
            client: CloudApi,
            dir: Path,
            dbPath: () -> Path?,
            tracker: TaskTracker,
        ): CloudUsageRepository {
            val database = SqliteDatabase.open(dir.resolve("cloud-usage.db"), CloudUsageSchema.schema)
            return CloudUsageRepository(
                client = client,
                store =
                    UsageRepository(
                        database,
                    ).apply { interruptRunning() },
                dbPath = dbPath,
                tracker = tracker,
            )
        }
    }
}

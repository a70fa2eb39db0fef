/*
 * Keeps boards in a BoardStore, each board tied to the folder open when it was made and holding a
 * time window, a baseline flag and a list of panels, and reads panel data through the cloud
 * client. Board calls first check the folder against the open one, run store calls on the IO
 * dispatcher, and after any change return a fresh read through getBoard or listBoards. Reads
 * validate each panel, then read metrics panels in groups that share one request and other panels
 * one by one. These reads run concurrently, at most four per connection, and gather into one
 * response in panel order. Panels given no coordinates are packed into rows of a 12-column grid
 * below the panels already placed.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.BrowsePanelSpec
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardReadRequest
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import com.altatix.client.request.cloud.board.KubePanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.request.cloud.board.ObservePanelSpec
import com.altatix.client.response.cloud.board.CloudBoardReadResponse
import com.altatix.client.response.cloud.board.CloudBoardResponse
import com.altatix.client.response.cloud.board.CloudBoardSummaryResponse
import com.altatix.client.response.cloud.board.CloudBoardTemplateResponse
import com.altatix.client.response.cloud.board.CloudPanelReadResponse
import com.altatix.client.response.cloud.board.CloudPanelResponse
import com.altatix.cloud.board.MetricsGroup
import com.altatix.cloud.store.StoredBoard
import com.altatix.cloud.store.StoredPanel
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Boards and their panels, kept with the open folder and read through the cloud client.
 */
class CloudBoardService(
    private val store: BoardStore,
    private val client: CloudApi,
    private val folderProvider: () -> Path?,
    /** The clock, in epoch milliseconds. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val idProvider: () -> String = { UUID.randomUUID().toString() },
) : CloudBoardApi {
    // Every metrics read, grouped or separate, goes through this cache with its request and the
    // resolved period. The service's scope and clock are passed in.
    private val metricsCache = CloudMetricsCache(scope, clock)
    // One semaphore with four permits per connection id, created on first use by computeIfAbsent.
    // At most four reads run against one connection at a time, across every board and poll this
    // service serves.
    private val connectionLocks = ConcurrentHashMap<String, Semaphore>()

    /** Hands [registry] to the metrics cache. */
    fun registerCaches(registry: CacheRegistry) {
        metricsCache.register(registry)
    }

    // Each store pair is a board and its panel count, so the summary needs no separate panel read.
    override suspend fun listBoards(folder: String): List<CloudBoardSummaryResponse> {
        val root = resolveFolder(folder)
        return runOnIo { store.getBoardsWithPanelCounts(root) }.map { (board, panelCount) ->
            CloudBoardSummaryResponse(
                board.id,
                board.name,
                panelCount,
                board.window(),
                board.updatedAt,
            )
        }
    }

    // Steps run in order: validate the name, normalize the window against one clock reading, then
    // check the count. An oversized request therefore fails before the client is asked for
    // connections.
    override suspend fun createBoard(folder: String, request: CloudBoardCreateRequest): CloudBoardResponse {
        val root = resolveFolder(folder)
        val name = PanelValidator.validateBoardName(request.name)
        val now = clock()
        val window = PanelValidator.normalizeWindow(request.window, Instant.ofEpochMilli(now))
        PanelValidator.checkPanelCount(request.panels.size)
        val connections = connections()
        val boardId = idProvider()
        // Positions follow request order (three panels get 0, 1, 2) because buildPanel always sets
        // position 0.
        val panels = request.panels.mapIndexed { index, panel ->
            buildPanel(boardId, panel, connections, now).copy(position = index)
        }
        // With no existing panels, auto-placed rows start below the lowest incoming panel that has
        // coordinates, or at row 0.
        val placed = placePanels(emptyList(), panels)
        // Both the creation time and the update time are the same clock reading used for the
        // window.
        val board = StoredBoard(
            boardId, root, name, window.last, window.from, window.to, request.baseline, now, now,
        )
        // The board and all its panels go to the store in one call.
        runOnIo { store.insertBoardWithPanels(board, placed) }
        return toBoardResponse(board, placed)
    }

    override suspend fun getBoard(folder: String, id: String): CloudBoardResponse {
        // board checks that the id belongs to this folder before any panel is read.
        val board = board(resolveFolder(folder), id)
        val panels = runOnIo { store.getPanels(id) }
        return toBoardResponse(board, panels)
    }

    override suspend fun updateBoard(
        folder: String,
        id: String,
        request: CloudBoardUpdateRequest,
    ): CloudBoardResponse {
        // Null fields keep the stored values. The window is re-normalized only when a new one is
        // given, but updatedAt always moves to now.
        val board = board(resolveFolder(folder), id)
        val now = clock()
        val window =
            request.window?.let { PanelValidator.normalizeWindow(it, Instant.ofEpochMilli(now)) }
                ?: board.window()
        val updated =
            board.copy(
                name = request.name?.let { PanelValidator.validateBoardName(it) } ?: board.name,
                windowLast = window.last,
                windowFrom = window.from,
                windowTo = window.to,
                baseline = request.baseline ?: board.baseline,
                updatedAt = now,
            )
        runOnIo { store.updateBoard(updated) }
        // Re-reads through getBoard, which resolves the folder and looks the board up again.
        return getBoard(folder, id)
    }

    override suspend fun deleteBoard(
        folder: String,
        id: String,
    ): List<CloudBoardSummaryResponse> {
        // This lookup only turns a missing or foreign board into a 404 before deleting; the result
        // lists the folder's remaining boards.
        board(resolveFolder(folder), id)
        runOnIo { store.deleteBoard(id) }
        return listBoards(folder)
    }

    override suspend fun addPanel(
        folder: String,
        boardId: String,
        request: CloudPanelRequest,
    ): CloudBoardResponse {
        board(resolveFolder(folder), boardId)
        val existing = runOnIo { store.getPanels(boardId) }
        // The count is checked as it would be after adding, so a full board rejects the new panel.
        PanelValidator.checkPanelCount(existing.size + 1)
        val now = clock()
        val panel = buildPanel(boardId, request, connections(), now)
        // One past the highest position: an empty board gives -1 + 1 = 0, and positions 0 and 2
        // give 3.
        val position = (existing.maxOfOrNull { it.position } ?: -1) + 1
        // Passing the existing panels makes auto rows start below them. Only one panel goes in, so
        // single holds.
        val placed = placePanels(existing, listOf(panel.copy(position = position))).single()
        // The same clock reading stamps the panel and the board's update.
        runOnIo { store.insertPanelAndTouchBoard(placed, now) }
        return getBoard(folder, boardId)
    }

    override suspend fun updatePanel(
        folder: String,
        boardId: String,
        panelId: String,
        request: CloudPanelUpdateRequest,
    ): CloudBoardResponse {
        board(resolveFolder(folder), boardId)
        val panel =
            runOnIo { store.getPanels(boardId) }.find { it.id == panelId }
                ?: throw ApiStatusException(404, "No panel $panelId on this board.")
        // A new spec is checked against the current connections. Without one, the stored spec is
        // parsed and written back unchanged.
        request.spec?.let { PanelValidator.requirePanel(it, connections()) }
        val spec = request.spec ?: parseSpec(panel)
        val now = clock()
        val x = request.x ?: panel.x
        val y = request.y ?: panel.y
        val w = request.w ?: panel.w
        val h = request.h ?: panel.h
        // Geometry is checked after merging, so a request giving only w is checked with the stored
        // x, y and h.
        PanelValidator.checkGeometry(x, y, w, h)
        // A title that validates to empty falls back to the default for the new or stored spec. A
        // null title keeps the stored title even when the spec changes.
        val updated =
            panel.copy(
                title =
                    request.title?.let { PanelValidator.validatePanelTitle(it) }
                        ?.ifEmpty { defaultTitle(spec) } ?: panel.title,
                view = request.view?.let { PanelValidator.validatePanelView(it) } ?: panel.view,
                specJson = serializeSpec(spec),
                x = x,
                y = y,
                w = w,
                h = h,
                updatedAt = now,
            )
        runOnIo { store.updatePanel(updated) }
        return getBoard(folder, boardId)
    }

    override suspend fun deletePanel(
        folder: String,
        boardId: String,
        panelId: String,
    ): CloudBoardResponse {
        board(resolveFolder(folder), boardId)
        val panels = runOnIo { store.getPanels(boardId) }
        // Presence is checked first so an unknown panel gives a 404 before the store is touched.
        if (panels.none { it.id == panelId }) {
            throw ApiStatusException(404, "No panel $panelId on this board.")
        }
        // The clock reading is passed so the store can stamp the change.
        runOnIo { store.deletePanel(boardId, panelId, clock()) }
        return getBoard(folder, boardId)
    }

    override suspend fun setLayout(
        folder: String,
        boardId: String,
        request: CloudBoardLayoutRequest,
    ): CloudBoardResponse {
        board(resolveFolder(folder), boardId)
        val panelIds = runOnIo { store.getPanels(boardId) }.map { it.id }.toSet()
        // Every placement is checked before anything is written, so one unknown id or bad geometry
        // leaves the whole layout unchanged.
        request.panels.forEach { placement ->
            if (placement.id !in panelIds) {
                throw ApiStatusException(400, "No panel ${placement.id} on this board.")
            }
            PanelValidator.checkGeometry(placement.x, placement.y, placement.w, placement.h)
        }
        runOnIo { store.updatePanelPlacements(boardId, request.panels, clock()) }
        return getBoard(folder, boardId)
    }

    override suspend fun readBoard(
        folder: String,
        id: String,
        window: CloudBoardWindow?,
    ): CloudBoardReadResponse {
        val board = board(resolveFolder(folder), id)
        val panels = runOnIo { store.getPanels(id) }.map { it.id to parseSpec(it) }
        // A given window applies to this read only; the stored window is not changed.
        return readPanels(id, panels, window ?: board.window(), board.baseline)
    }

    override suspend fun readPreview(
        folder: String,
        request: CloudBoardReadRequest,
    ): CloudBoardReadResponse {
        // Preview panels are not stored, but a matching open folder is still required.
        resolveFolder(folder)
        PanelValidator.checkPanelCount(request.panels.size)
        // A missing or blank id becomes a 1-based name, so the third panel without an id is
        // "panel-3".
        val panels =
            request.panels.mapIndexed { index, panel ->
                (panel.id?.takeIf { it.isNotBlank() } ?: "panel-${index + 1}") to panel.spec
            }
        val window = request.window ?: CloudBoardWindow(last = "1h")
        // Without a window, the preview covers the last hour, and baseline defaults to true.
        return readPanels(null, panels, window, request.baseline ?: true)
    }

    override suspend fun buildPanels(
        connection: String,
        kind: String,
        resources: List<String>,
        region: String?,
    ): CloudBoardTemplateResponse {
        val provider =
            connections()[connection] ?: throw ApiStatusException(404, "No connection $connection.")
        // Names are trimmed, blanks dropped and duplicates removed before the limit is checked.
        // Twenty-five names with six repeats pass as nineteen.
        val names = resources.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (names.isEmpty()) throw ApiStatusException(400, "Name the resources the template is for.")
        if (names.size > 20) {
            throw ApiStatusException(
                400,
                "A template is for 20 resources at most; ${names.size} were named.",
            )
        }
        // A blank region becomes null. The kind is trimmed for the factory, but the response
        // echoes kind and region as given.
        val panels = CloudPanelFactory.buildPanels(
            connection, provider, kind.trim(), names, region?.trim()?.takeIf { it.isNotEmpty() },
        )
        // An empty template means the provider has no signals for this kind, and the message lists
        // the signals it does have.
        if (panels.isEmpty()) {
            throw ApiStatusException(
                404,
                "There are no ${ProviderRegistry.labelFor(provider)} signals for $kind. " +
                    "Signals: ${SignalRegistry.summarize(provider)}.",
            )
        }
        // The note is added only for "sqs", matched without regard to case.
        val note =
            if (kind.equals("sqs", ignoreCase = true)) {
                "Dead-letter queues are not added: open a queue to see its deadLetterQueue and tick it too."
            } else null
        return CloudBoardTemplateResponse(connection, kind, region, panels, note)
    }

    // refreshMs sets the interval from the previous response's period, with a floor of one minute.
    override fun watchBoard(folder: String, id: String): Flow<CloudBoardReadResponse> =
        PollingFlows.pollingFlow(::refreshMs) {
            // Board and panels are loaded again on each poll, so changes to the window, baseline
            // or panels are picked up.
            val board = board(resolveFolder(folder), id)
            val panels = runOnIo { store.getPanels(id) }
            // Only metrics panels are read again on each poll.
            val metricPanels = panels.map { it.id to parseSpec(it) }.filter { it.second is MetricsPanelSpec }
            // Each polled response carries only the metrics panels.
            readPanels(id, metricPanels, board.window(), board.baseline)
        }

    /** Reads every panel, sharing each series group's single request. */
    private suspend fun readPanels(
        boardId: String?,
        panels: List<Pair<String, CloudPanelSpec>>,
        window: CloudBoardWindow,
        baseline: Boolean,
    ): CloudBoardReadResponse {
        // One clock reading fixes the window for every panel. The period, in seconds, also sets
        // the cache's period.
        val now = Instant.ofEpochMilli(clock())
        val resolved = PanelValidator.resolveWindow(window, now)
        val periodDuration = Duration.ofSeconds(resolved.period.toLong())
        // Connections are fetched only when some panel names one, so a board of notes makes no
        // client call here.
        val connections =
            if (panels.any { it.second.connectionOf() != null }) connections() else emptyMap()
        // Panels that fail validation get their error; the rest read in parallel,
        // metrics panels in groups that share a request.
        val results = ConcurrentHashMap<String, CloudPanelReadResponse>()
        val viable = mutableListOf<Pair<String, CloudPanelSpec>>()
        // A panel that fails validation gets its error at once, with its kind and no data, and is
        // not read.
        panels.forEach { (panelId, spec) ->
            val failure = PanelValidator.validatePanel(spec, connections)
            if (failure != null) {
                results[panelId] =
                    CloudPanelReadResponse(panelId, panelKind(spec), null, null, null, null, failure, emptyList(), clock())
            } else {
                viable.add(panelId to spec)
            }
        }
        // coroutineScope returns only after every launched read has finished. Each read catches
        // its own failures and records them as panel errors.
        coroutineScope {
            val specs = viable.mapNotNull { (panelId, spec) ->
                (spec as? MetricsPanelSpec)?.let { panelId to it }
            }
            // MetricsGrouper decides which metrics panels share a request; each group is one
            // coroutine.
            for (group in MetricsGrouper.groupPanels(specs, window, baseline)) {
                launch { readMetricsGroup(group, specs.toMap(), window, periodDuration, results) }
            }
            for ((panelId, spec) in viable) {
                if (spec !is MetricsPanelSpec) {
                    launch { results[panelId] = readPanel(panelId, spec, window) }
                }
            }
        }
        // Results are collected in input order, not completion order. mapNotNull leaves out any
        // panel that has no result.
        return CloudBoardReadResponse(
            boardId,
            resolved.from.toEpochMilli(),
            resolved.to.toEpochMilli(),
            resolved.period,
            panels.mapNotNull { results[it.first] },
            clock(),
        )
    }

    /** One read for a group of metrics panels; a failure marks every panel of the group. */
    private suspend fun readMetricsGroup(
        group: MetricsGroup,
        specs: Map<String, MetricsPanelSpec>,
        window: CloudBoardWindow,
        periodDuration: Duration,
        into: ConcurrentHashMap<String, CloudPanelReadResponse>,
    ) {
        val response =
            try {
                // The permit is taken around the cache fetch, so a group waits for a free permit
                // on its connection even when the cache can answer.
                val lock = connectionLocks.computeIfAbsent(group.request.connection) { Semaphore(4) }
                lock.withPermit {
                    metricsCache.fetch(group.request, periodDuration) { client.metrics(group.request) }
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so cancelling the read stops it rather than showing up
                // as a panel error.
                throw failure
            } catch (failure: Exception) {
                // Only a 400 on a group of two or more falls back to separate reads; a group of
                // three refused with 400 becomes three requests. Any other failure, or a
                // single-panel group, gives every panel in the group the failure message.
                if (failure !is ApiStatusException || failure.statusCode != 400 || group.panels.size <= 1) {
                    val message = failure.message ?: "The metrics could not be read."
                    group.panels.forEach { panelId ->
                        into[panelId] = CloudPanelReadResponse(panelId, "metrics", null, null, null, null, message, emptyList(), clock())
                    }
                    return
                }
                // The shared request was refused with a 400: read the group's panels one by one.
                readPanelsSeparately(group, specs, window, periodDuration, into)
                return
            }
        // Each panel's own request is rebuilt with the group's baseline so applyToResponse can
        // pick its series out of the shared response. Notices are gathered series by series over
        // that series' range and period.
        group.panels.forEach { panelId ->
            val spec = specs.getValue(panelId)
            val request = MetricsGrouper.buildPanelRequest(spec, window, group.request.baseline)
            val series = MetricsGrouper.applyToResponse(spec, response, request)
            into[panelId] =
                CloudPanelReadResponse(
                    panelId,
                    "metrics",
                    series,
                    null,
                    null,
                    null,
                    null,
                    series.series.flatMap { NoticeDetector.collectNotices(it, series.from, series.to, series.period) },
                    series.readAt,
                )
        }
    }

    private suspend fun readPanel(
        panelId: String,
        spec: CloudPanelSpec,
        window: CloudBoardWindow,
    ): CloudPanelReadResponse {
        val kind = panelKind(spec)
        // Only metrics, logs, breakdown and browse specs name a connection. Other panels get an
        // empty result with no error and no client call.
        val connection = spec.connectionOf() ?: return CloudPanelReadResponse(panelId, kind, null, null, null, null, null, emptyList(), clock())
        return try {
            val lock = connectionLocks.computeIfAbsent(connection) { Semaphore(4) }
            lock.withPermit {
                // Logs and breakdown requests get the read window's last, from and to; a
                // breakdown's nested logs and metrics specs are copied with them. Browse requests
                // carry no window.
                when (spec) {
                    is LogsPanelSpec ->
                        CloudPanelReadResponse(
                            panelId, kind, null,
                            client.logs(
                                CloudLogsRequest(
                                    spec.connection, spec.groups, spec.text, spec.query,
                                    window.last, PanelValidator.fromTime(window), PanelValidator.toTime(window), spec.region,
                                ),
                            ),
                            null, null, null, emptyList(), clock(),
                        )
                    is BreakdownPanelSpec ->
                        CloudPanelReadResponse(
                            panelId, kind, null, null,
                            client.breakdown(
                                CloudBreakdownRequest(
                                    spec.connection, spec.of, spec.by, spec.service, spec.region,
                                    spec.logs?.copy(last = window.last, from = PanelValidator.fromTime(window), to = PanelValidator.toTime(window)),
                                    spec.metrics?.copy(last = window.last, from = PanelValidator.fromTime(window), to = PanelValidator.toTime(window)),
                                ),
                            ),
                            null, null, emptyList(), clock(),
                        )
                    is BrowsePanelSpec ->
                        CloudPanelReadResponse(
                            panelId, kind, null, null, null,
                            client.browse(
                                CloudBrowseRequest(
                                    spec.connection, spec.service,
                                    spec.resourceKind ?: friendlyKind(spec.service, spec.resource),
                                    spec.resource, spec.name, spec.region,
                                ),
                            ),
                            null, emptyList(), clock(),
                        )
                    else ->
                        CloudPanelReadResponse(panelId, kind, null, null, null, null, null, emptyList(), clock())
                }
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Any non-cancellation failure becomes this panel's error, so one bad panel does not
            // fail the board.
            CloudPanelReadResponse(panelId, kind, null, null, null, null, failure.message ?: "The panel could not be read.", emptyList(), clock())
        }
    }

    /** Reads each panel of [group] with a request of its own. */
    private suspend fun readPanelsSeparately(
        group: MetricsGroup,
        specs: Map<String, MetricsPanelSpec>,
        window: CloudBoardWindow,
        periodDuration: Duration,
        into: ConcurrentHashMap<String, CloudPanelReadResponse>,
    ) {
        // Each panel gets its own coroutine, request, permit and cache fetch, so one panel's
        // failure leaves the others' results in place.
        coroutineScope {
            for (panelId in group.panels) {
                launch {
                    val spec = specs.getValue(panelId)
                    // The group's baseline is kept, so a separate read asks for the same baseline
                    // as the shared one would have.
                    val request = MetricsGrouper.buildPanelRequest(spec, window, baseline = group.request.baseline)
                    try {
                        val lock = connectionLocks.computeIfAbsent(request.connection) { Semaphore(4) }
                        val response =
                            lock.withPermit {
                                metricsCache.fetch(request, periodDuration) { client.metrics(request) }
                            }
                        into[panelId] = MetricsGrouper.applyToResponse(spec, response, request).let { result ->
                            CloudPanelReadResponse(
                                panelId, "metrics", result, null, null, null, null,
                                result.series.flatMap { NoticeDetector.collectNotices(it, result.from, result.to, result.period) },
                                result.readAt,
                            )
                        }
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        into[panelId] = CloudPanelReadResponse(panelId, "metrics", null, null, null, null, failure.message ?: "The metrics could not be read.", emptyList(), clock())
                    }
                }
            }
        }
    }

    /** The open folder's path, if [folder] names it: boards are read with the folder they were made in. */
    private fun resolveFolder(folder: String): String {
        // With no folder open, every board call fails with 409.
        val open = folderProvider() ?: throw ApiStatusException(409, "Open a folder first: boards are kept with a folder.")
        // Paths are compared after normalize, so "/work/app/." matches an open "/work/app". A
        // folder string that fails to parse counts as a mismatch.
        if (folder.isBlank() || runCatching { Path.of(folder.trim()) }.getOrNull()?.normalize() != open.normalize()) {
            throw ApiStatusException(
                409,
                "${folder.ifBlank { "No folder" }} is not the open folder ($open). " +
                    "Boards are read with the folder they were made in.",
            )
        }
        // This string is what boards store as root and what board matches against.
        return open.toString()
    }

    // A board kept under another folder gives the same 404 as a missing one.
    private suspend fun board(root: String, id: String): StoredBoard =
        runOnIo { store.getBoard(id) }?.takeIf { it.root == root }
            ?: throw ApiStatusException(404, "No board $id in this folder.")

    // Maps each connection id to its provider. Panel validation uses it, and buildPanels uses it
    // to choose the template provider.
    private suspend fun connections(): Map<String, String> = client.listConnections().associate { it.id to it.provider }

    /** A stored panel for [boardId] from [request], its spec validated against [connections]. */
    private fun buildPanel(
        boardId: String,
        request: CloudPanelRequest,
        connections: Map<String, String>,
        now: Long,
    ): StoredPanel {
        // Validation throws on a bad spec, so nothing is built for it.
        PanelValidator.requirePanel(request.spec, connections)
        val title =
            request.title?.let { PanelValidator.validatePanelTitle(it) }?.takeIf { it.isNotEmpty() }
                ?: defaultTitle(request.spec)
        // Without a view, the default comes from chartType for the spec; the size defaults to 6 by
        // 4.
        val view = request.view?.let { PanelValidator.validatePanelView(it) } ?: chartType(request.spec)
        val w = request.w ?: 6
        val h = request.h ?: 4
        // A position counts only when both coordinates are given.
        val x = request.x?.takeIf { request.y != null }
        val y = request.y?.takeIf { request.x != null }
        // A panel without coordinates is checked as if at 0,0, then stored with AUTO_PLACE for
        // placePanels to fill in. Callers set the real position.
        PanelValidator.checkGeometry(x ?: 0, y ?: 0, w, h)
        return StoredPanel(
            boardId = boardId,
            id = idProvider(),
            position = 0,
            title = title,
            view = view,
            specJson = serializeSpec(request.spec),
            x = x ?: AUTO_PLACE,
            y = y ?: AUTO_PLACE,
            w = w,
            h = h,
            createdAt = now,
            updatedAt = now,
        )
    }

    /** Places [incoming] panels whose x is [AUTO_PLACE] in rows below every placed panel. */
    private fun placePanels(
        existing: List<StoredPanel>,
        incoming: List<StoredPanel>,
    ): List<StoredPanel> {
        // The first auto row starts at the lowest bottom edge among placed panels, existing and
        // incoming. One existing panel at y 0 with h 4 gives rowY 4.
        var rowY = (existing + incoming).filter { it.y != AUTO_PLACE }.maxOfOrNull { it.y + it.h } ?: 0
        var cursorX = 0
        var rowH = 0
        // Three auto panels of 6 by 4 then go to (0,4) and (6,4), and the third wraps, because 12
        // + 6 > 12, to (0,8).
        return incoming.map { panel ->
            if (panel.x != AUTO_PLACE) {
                panel
            } else {
                if (cursorX + panel.w > LAYOUT_COLS) {
                    rowY += rowH
                    cursorX = 0
                    rowH = 0
                }
                panel.copy(x = cursorX, y = rowY).also {
                    cursorX += panel.w
                    // The tallest panel in the row sets how far the next row moves down.
                    rowH = maxOf(rowH, panel.h)
                }
            }
        }
    }

    private fun toBoardResponse(
        board: StoredBoard,
        panels: List<StoredPanel>,
    ): CloudBoardResponse =
        CloudBoardResponse(
            id = board.id,
            root = board.root,
            name = board.name,
            window = board.window(),
            baseline = board.baseline,
            panels =
                panels.sortedWith(::comparePanels).map { panel ->
                    CloudPanelResponse(
                        panel.id, panel.position, panel.title, panel.view,
                        parseSpec(panel), panel.x, panel.y, panel.w, panel.h,
                        panel.createdAt, panel.updatedAt,
                    )
                },
            createdAt = board.createdAt,
            updatedAt = board.updatedAt,
        )

    /** Placed panels first, by row then column; unplaced ones after, by position. */
    private fun comparePanels(
        a: StoredPanel,
        b: StoredPanel,
    ): Int {
        // For example, a panel at (6,0) sorts before one at (0,4), and any unplaced panel sorts
        // after both.
        val aFree = a.x == AUTO_PLACE
        if (aFree != (b.x == AUTO_PLACE)) return if (aFree) 1 else -1
        if (aFree) return a.position.compareTo(b.position)
        return a.y.compareTo(b.y).takeIf { it != 0 } ?: a.x.compareTo(b.x)
    }

    private fun StoredBoard.window() = CloudBoardWindow(last = windowLast, from = windowFrom, to = windowTo)

    // Read with CloudPanelSpec as the target type, which Jackson resolves to the concrete spec
    // class for the stored JSON.
    private fun parseSpec(panel: StoredPanel): CloudPanelSpec = Json.mapper.readValue(panel.specJson, CloudPanelSpec::class.java)

    // Written with CloudPanelSpec as the root type, so the JSON carries what parseSpec needs to
    // read the same spec back.
    private fun serializeSpec(spec: CloudPanelSpec): String =
        Json.mapper
            .writerFor(CloudPanelSpec::class.java)
            .writeValueAsString(spec)

    // runInterruptible runs blocking store calls on the IO dispatcher and interrupts them if the
    // coroutine is cancelled.
    private suspend fun <T> runOnIo(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    // The period in seconds becomes milliseconds with a floor of 60000. A 300-second period polls
    // every 300000 ms, and the first poll, with no response yet, waits 60000.
    private fun refreshMs(response: CloudBoardReadResponse?): Long = (response?.period ?: 0).toLong().times(1000).coerceAtLeast(60_000L)

    // panelKind, chartType and defaultTitle are public; the service uses them both when storing
    // panels and when building read results.
    companion object {
        /** Marks a panel whose place on the grid is still to be chosen. */
        private const val AUTO_PLACE = -1

        /** Columns in a board's grid. */
        internal const val LAYOUT_COLS = 12

        /** Boards kept in [cloud]'s database (cloud.db, whose schema holds the board tables). */
        fun create(cloud: CloudService, folderProvider: () -> Path?): CloudBoardService =
            CloudBoardService(BoardStore(cloud.store.database), cloud, folderProvider)

        /** A short title from what the spec collects. */
        fun defaultTitle(spec: CloudPanelSpec): String =
            when (spec) {
                is MetricsPanelSpec ->
                    spec.metric
                        ?: listOf(
                            spec.signals.mapNotNull { SignalRegistry.findById(it)?.label }.distinct().joinToString(),
                        ).plus(
                            when {
                                // Up to three resource names are listed in full. Five become "a, b
                                // and 3 more", and empty parts are dropped before joining with " ·
                                // ".
                                spec.resources.size <= 3 -> spec.resources.joinToString()
                                else -> "${spec.resources.take(2).joinToString()} and ${spec.resources.size - 2} more"
                            },
                        ).filter { it.isNotEmpty() }.joinToString(" · ")
                is LogsPanelSpec -> "Logs · " + spec.groups.joinToString().ifEmpty { "every log" }
                is BreakdownPanelSpec ->
                    "${spec.service ?: spec.of} by ${spec.by ?: when (spec.of) { "logs" -> "level"; "metrics" -> "resource"; else -> "state" }}"
                is BrowsePanelSpec -> spec.name ?: spec.resource.substringAfterLast('/')
                is KubePanelSpec -> "${spec.list} · ${spec.namespace ?: spec.context}"
                is ObservePanelSpec -> spec.service ?: spec.capture ?: "Traces"
                is NotePanelSpec -> "Note"
            }

        // These strings are the kind reported in read results; metrics results elsewhere use the
        // literal "metrics".
        fun panelKind(spec: CloudPanelSpec): String =
            when (spec) {
                is MetricsPanelSpec -> "metrics"
                is LogsPanelSpec -> "logs"
                is BreakdownPanelSpec -> "breakdown"
                is BrowsePanelSpec -> "browse"
                is KubePanelSpec -> "kube"
                is ObservePanelSpec -> "observe"
                is NotePanelSpec -> "note"
            }

        // Used as the stored view when a request gives none.
        fun chartType(spec: CloudPanelSpec): String =
            when (spec) {
                is MetricsPanelSpec -> "line"
                is ObservePanelSpec -> "line"
                is BreakdownPanelSpec -> "bar"
                else -> "table"
            }

        // Specs of other kinds return null, so readPanels skips fetching connections for boards
        // made only of them.
        private fun CloudPanelSpec.connectionOf(): String? =
            when (this) {
                is MetricsPanelSpec -> connection
                is LogsPanelSpec -> connection
                is BreakdownPanelSpec -> connection
                is BrowsePanelSpec -> connection
                else -> null
            }

        /** A readable kind for a resource of [service]. */
        fun friendlyKind(
            service: String,
            resource: String,
        ): String =
            when (service.lowercase()) {
                "lambda" -> "function"
                "s3" -> "bucket"
                "ec2" -> "EC2 instance"
                "ecr" -> "repository"
                "ecs" -> "ECS cluster"
                "eks" -> "EKS cluster"
                "elb" -> "load balancer"
                "rds" -> "DB instance"
                "sqs" -> if (resource.endsWith(".fifo")) "FIFO queue" else "queue"
                "logs" -> "log group"
                "route53" -> "hosted zone"
                "dynamodb" -> "table"
                "elasticache" -> "cache cluster"
                else -> service
            }
    }
}

/*
 * Reads AWS X-Ray data through the given client and turns it into the app's own summary, trace and
 * service types. It covers trace summary ids over a bounded time window, segment documents for a
 * few trace ids, and a merged service graph sorted by traffic. Invalid window or id-count
 * arguments throw a CodedException with status 400 before any call reaches the client.
 */
package app.cloud

import com.altatix.client.observability.XRayService
import com.altatix.cloud.xray.XRaySummaryPage
import com.altatix.cloud.xray.XRayTrace
import com.altatix.cloud.xray.XRayTraceBatch
import java.time.Duration
import java.time.Instant
import software.amazon.awssdk.services.xray.XRayClient
import software.amazon.awssdk.services.xray.model.Service
import software.amazon.awssdk.services.xray.model.TimeRangeType

object XRayQueries {
    private val maxWindow = Duration.ofHours(6)

    fun traceSummaryPage(
        client: XRayClient,
        from: Instant,
        to: Instant,
        filter: String?,
        nextToken: String?,
    ): XRaySummaryPage {
        // `from` must be strictly before `to`. A window of exactly 6 hours, such as 01:00 to
        // 07:00, passes; 01:00 to 07:01 throws.
        if (!to.isAfter(from) || Duration.between(from, to) > maxWindow) {
            throw CodedException(400, "A trace summary window is from before to, at most 6 hours.")
        }
        val response =
            client.getTraceSummaries {
                // `filter` and `nextToken` may be null and are passed through as given.
                it
                    .startTime(from)
                    .endTime(to)
                    .timeRangeType(TimeRangeType.EVENT)
                    .filterExpression(filter)
                    .nextToken(nextToken)
            }
        return XRaySummaryPage(
            response.traceSummaries().mapNotNull { it.id() },
            response.nextToken(),
        )
    }

    fun batchGetTraces(
        client: XRayClient,
        ids: List<String>,
    ): XRayTraceBatch {
        // An empty list also throws, as does a list of six or more ids.
        if (ids.size !in 1..5) {
            throw CodedException(400, "BatchGetTraces reads 1 to 5 trace ids at once.")
        }
        // Insertion order keeps traces in first-seen order. A trace id that shows up on several
        // pages gathers all of its segment documents under one entry.
        val traces = LinkedHashMap<String, MutableList<String>>()
        val unprocessed = LinkedHashSet<String>()
        client.batchGetTracesPaginator { it.traceIds(ids) }.forEach { page ->
            page.traces().forEach { trace ->
                val id = trace.id() ?: return@forEach
                traces.getOrPut(id) { mutableListOf() }.addAll(trace.segments().mapNotNull { it.document() })
            }
            unprocessed += page.unprocessedTraceIds()
        }
        return XRayTraceBatch(
            traces.map { (id, documents) -> XRayTrace(id, documents) },
            (unprocessed - traces.keys).toList(),
        )
    }

    fun serviceGraph(
        client: XRayClient,
        from: Instant,
        to: Instant,
    ): List<XRayService> =
        client
            .getServiceGraphPaginator { it.startTime(from).endTime(to) }
            .flatMap { it.services() }
            .filter { it.name() != null && it.type() != "client" }
            .groupBy { it.name()!! }
            .map { (name, services) ->
                XRayService(
                    name,
                    services.firstNotNullOfOrNull { it.type() },
                    services.sumNonNull { it.totalRequestCount },
                    services.sumNonNull { it.errorAndFaultCount },
                )
            }.sortedWith(
                NameTieBreakComparator(RequestCountComparator()),
            )

    private val Service.totalRequestCount: Long?
        get() = summaryStatistics()?.totalCount()

    private val Service.errorAndFaultCount: Long?
        get() {
            val summary = summaryStatistics() ?: return null
            val errors = summary.errorStatistics()?.totalCount()
            val faults = summary.faultStatistics()?.totalCount()
            // With errors 3 and faults null this gives 3; with both null it gives null.
            return if (errors == null && faults == null) null else (errors ?: 0) + (faults ?: 0)
        }

    /**
     * Returns null when no service has a value, so a missing count stays distinct from 0. For
     * example, 5, null and 2 sum to 7.
     */
    private fun List<Service>.sumNonNull(value: (Service) -> Long?): Long? = mapNotNull(value).takeIf { it.isNotEmpty() }?.sum()

    // Most requests first; services without a request count sort last.
    private class RequestCountComparator : Comparator<XRayService> {
        override fun compare(
            a: XRayService,
            b: XRayService,
        ): Int = compareValues(b.requests ?: -1L, a.requests ?: -1L)
    }

    private class NameTieBreakComparator(
        private val comparator: Comparator<XRayService>,
    ) : Comparator<XRayService> {
        override fun compare(
            a: XRayService,
            b: XRayService,
        ): Int {
            val order = comparator.compare(a, b)
            // Services with equal request counts are ordered by name, ascending.
            return if (order != 0) order else compareValues(a.name, b.name)
        }
    }
}

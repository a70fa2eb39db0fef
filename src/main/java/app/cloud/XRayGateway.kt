/*
 * Runs X-Ray queries for one region at a time: each call takes that region's cached XRayClient and
 * hands it to XRayQueries inside AwsErrorMapper.runOrRethrow, so SDK failures leave through that
 * mapper.
 */
package app.cloud

import com.altatix.client.observability.XRayService
import com.altatix.cloud.xray.XRaySummaryPage
import com.altatix.cloud.xray.XRayTraceBatch
import software.amazon.awssdk.services.xray.XRayClient
import java.time.Instant

class XRayGateway(
    private val clientFactory: AwsClientCache,
) : XRayOperation {
    /**
     * Each *Operation method returns the fixed action name of the query it matches, in
     * "service:Action" form.
     */
    override fun listServicesOperation(): String = GetServiceGraph
    override fun summarizeTracesOperation(): String = GetTraceSummaries
    override fun fetchTracesOperation(): String = BatchGetTraces

    /**
     * The window, filter expression and page token pass through to XRayQueries unchanged, and a
     * null filter or token is forwarded as null.
     */
    override fun summarizeTraces(
        region: String,
        startTime: Instant,
        endTime: Instant,
        filterExpression: String?,
        nextToken: String?,
    ): XRaySummaryPage = AwsErrorMapper.runOrRethrow {
        XRayQueries.traceSummaryPage(xray(region), startTime, endTime, filterExpression, nextToken)
    }

    override fun fetchTraces(region: String, traceIds: List<String>): XRayTraceBatch =
        AwsErrorMapper.runOrRethrow { XRayQueries.batchGetTraces(xray(region), traceIds) }

    override fun listServices(region: String, startTime: Instant, endTime: Instant): List<XRayService> =
        AwsErrorMapper.runOrRethrow { XRayQueries.serviceGraph(xray(region), startTime, endTime) }

    /**
     * The cache key is "xray" plus region, so each region reuses one client. The cache's cast relies on
     * the factory having built that entry.
     */
    private fun xray(region: String): XRayClient =
        clientFactory.getOrCreateClient("xray", region) { XRayClient.builder() }

    /**
     * These constants are the only values the *Operation methods return.
     */
    private companion object {
        const val GetTraceSummaries = "xray:GetTraceSummaries"
        const val BatchGetTraces = "xray:BatchGetTraces"
        const val GetServiceGraph = "xray:GetServiceGraph"
    }
}

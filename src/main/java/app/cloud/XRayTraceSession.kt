package app.cloud

import com.altatix.client.observability.XRayService
import com.altatix.cloud.xray.XRaySummaryPage
import com.altatix.cloud.xray.XRayTraceBatch
import java.time.Instant

/**
 * Callers own the client and close it when done, e.g. with use.
 */
interface XRayTraceSession : AutoCloseable {
  /**
   * One page of trace summaries in [region] for the time window, narrowed by the [filter]
   * expression; [nextToken] resumes from an earlier page.
   */
  suspend fun fetchSummary(
      region: String,
      from: Instant,
      to: Instant,
      filter: String? = null,
      nextToken: String? = null,
  ): XRaySummaryPage

  /** The traces with the given ids. */
  suspend fun fetchTraces(region: String, traceIds: List<String>): XRayTraceBatch

  /** The services seen in the region over the time window. */
  suspend fun listServices(region: String, from: Instant, to: Instant): List<XRayService>

  /**
   * This empty companion lets factory functions be declared as extensions on
   * XRayTraceSession.Companion.
   */
  companion object
}

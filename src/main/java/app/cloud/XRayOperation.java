package app.cloud;

import com.altatix.client.observability.XRayService;
import com.altatix.cloud.xray.XRaySummaryPage;
import com.altatix.cloud.xray.XRayTraceBatch;

import java.time.Instant;
import java.util.List;

/**
 * The X-Ray operations of a session. {@link CloudSession#xrayOperation()} hands them out when
 * available, else null.
 */
public interface XRayOperation {

    /** Services seen over [{@code start}, {@code end}]. */
    List<XRayService> listServices(String region, Instant start, Instant end);

    /**
     * Trace summaries over [{@code start}, {@code end}], optionally narrowed by a filter expression
     * ({@code filter}, or null) and continued from {@code nextToken} (or null for the first page).
     */
    XRaySummaryPage summarizeTraces(
        String region,
        Instant start,
        Instant end,
        String filter,
        String nextToken
    );

    /** Full traces for the given ids. */
    XRayTraceBatch fetchTraces(String region, List<String> ids);

    /**
     * These three are argument-free accessors. Unlike the query methods above, they take no
     * region and no time range.
     */
    String fetchTracesOperation();

    String summarizeTracesOperation();

    String listServicesOperation();
}

package app.cloud;

import com.altatix.client.request.cloud.usage.CloudUsagePullRequest;
import com.altatix.client.request.cloud.usage.CloudUsageRowsRequest;
import com.altatix.client.response.cloud.usage.CloudBillRangeResponse;
import com.altatix.client.response.cloud.usage.CloudUsageResponse;
import com.altatix.client.response.cloud.usage.CloudUsageTableResponse;
import com.altatix.cloud.usage.UsageRows;

import java.time.LocalDate;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Cloud usage operations: usage reports, pulls, store tables and rows, and bill ranges.
 */
public interface UsageService {

    /**
     * Suspending in continuation form: the Object is either the response or the suspension marker.
     */
    Object getUsage(Continuation<? super CloudUsageResponse> $completion) ;

    Object pullUsage(CloudUsagePullRequest request, Continuation<? super CloudUsageResponse> $completion) ;

    /** Clears every pulled table (409 while a pull runs) and returns what is left. */
    Object clearUsage(Continuation<? super CloudUsageResponse> $completion) ;

    /** Runs one SELECT over the pulled data and returns page {@code page} of its rows. */
    Object queryRows(String sql, int page, Continuation<? super UsageRows> $completion) ;

    /** Calls {@link #queryRows} with {@code page} defaulting to 0 when bit 2 of {@code mask} is set. */
    static Object queryRowsWithDefaults(UsageService service, String sql, int page, Continuation continuation, int mask, Object handler) {
        // A non-null handler is always rejected. Only a null handler goes on to the call.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: query");
        }
        // When mask & 2 is set, the passed page is ignored and replaced with 0. For example, mask
        // 3 with page 50 calls queryRows(sql, 0, ...).
        if ((mask & 2) != 0) {
            page = 0;
        }
        return service.queryRows(sql, page, continuation);
    }

    /** The store table names. */
    Object listUsageTables(Continuation<? super List<CloudUsageTableResponse>> $completion) ;

    /** Rows of one store table for a request. */
    Object readRows(CloudUsageRowsRequest request, Continuation<? super UsageRows> $completion);

    Object getBillRange(LocalDate start, LocalDate end, Continuation<? super CloudBillRangeResponse> $completion) ;
}

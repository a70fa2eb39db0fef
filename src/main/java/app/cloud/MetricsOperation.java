package app.cloud;

import com.altatix.cloud.metrics.MetricsQuery;
import com.altatix.cloud.metrics.MetricsResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The metrics operation of a session. {@link CloudSession#metricsOperation()} hands it out when
 * available, else null.
 */
public interface MetricsOperation {

    /**
     * Names the operation; the interface leaves its value to each implementation.
     */
    String getOperation();

    /** Runs {@code query}, reporting progress through {@code onProgress}. */
    MetricsResult queryMetrics(MetricsQuery query, Function1<? super String, Unit> onProgress);
}

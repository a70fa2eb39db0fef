package app.cloud;

import com.altatix.client.response.cloud.CloudResourceResponse;
import com.altatix.cloud.provider.AccessResult;
import com.altatix.cloud.provider.Identity;
import com.altatix.cloud.provider.Probe;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One open cloud session opened by a {@link CloudProvider}: identity, access checks, resource
 * listing and optional operation ports. Each port defaults to null when the session does not
 * offer it.
 */
public interface CloudSession extends AutoCloseable {

    String getIdentityOperation();

    Identity resolveIdentity();

    /** Access result for one probe in a region. */
    AccessResult checkAccess(Probe probe, String region);

    /** Every resource of a probed type in a region; {@code onProgress} reports progress. */
    List<CloudResourceResponse> listResources(Probe probe, String region, Function1<? super String, Unit> onProgress);

    /** The session's metrics port ({@link MetricsOperation}), or null. */
    default MetricsOperation metricsOperation() {
        // Null signals "not offered" for every port below. Implementations override only the ports
        // they support, and callers must null-check the result before use.
        return null;
    }

    /** The session's logs port ({@link LogsOperation}), or null. */
    default LogsOperation logsOperation() {
        return null;
    }

    /** The session's browse port ({@link BrowseOperation}), or null. */
    default BrowseOperation browseOperation() {
        return null;
    }

    /** The session's read port ({@link ReadOperation}), or null. */
    default ReadOperation readOperation() {
        return null;
    }

    /** The session's series port ({@link SeriesOperation}), or null. */
    default SeriesOperation seriesOperation() {
        return null;
    }

    /** The session's price port ({@link PriceOperation}), or null. */
    default PriceOperation priceOperation() {
        return null;
    }

    /** The session's bill port ({@link BillOperation}), or null. */
    default BillOperation billOperation() {
        return null;
    }

    /** The session's secret port ({@link SecretOperation}), or null. */
    default SecretOperation secretOperation() {
        return null;
    }

    /** The session's tunnel port ({@link TunnelOperation}), or null. */
    default TunnelOperation tunnelOperation() {
        return null;
    }

    /** The session's byte port ({@link BytesOperation}), or null. */
    default BytesOperation bytesOperation() {
        return null;
    }

    /** The session's X-Ray port ({@link XRayOperation}), or null. */
    default XRayOperation xrayOperation() {
        return null;
    }

    /**
     * A no-op by default, so sessions holding nothing need not override it. It also drops the
     * checked exception of AutoCloseable.close(), so try-with-resources needs no catch.
     */
    @Override
    default void close() {
    }
}

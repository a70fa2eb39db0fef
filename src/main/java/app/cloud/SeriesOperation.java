package app.cloud;

import com.altatix.cloud.metrics.Signal;
import com.altatix.cloud.usage.HourlySeries;
import com.altatix.cloud.usage.TaggedResource;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The series operations of a session. {@link CloudSession#seriesOperation()} hands them out when
 * available, else null.
 */
public interface SeriesOperation {

    /** Hourly {@link HourlySeries} for the given signals and ids in {@code region}. */
    List<HourlySeries> buildSeries(
        List<Signal> signals,
        Set<String> ids,
        String region,
        Instant start,
        Instant end,
        Function1<? super String, Unit> onProgress
    );

    /** Tagged resources in {@code region}. */
    List<TaggedResource> listTaggedResources(String region, Function1<? super String, Unit> onProgress);

    String buildSeriesOperation();

    String listTaggedResourcesOperation();
}

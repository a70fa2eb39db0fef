package app.cloud;

import com.altatix.cloud.logs.LogsQuery;
import com.altatix.cloud.logs.LogsResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The logs operation of a session. {@link CloudSession#logsOperation()} hands it out when
 * available, else null.
 */
public interface LogsOperation {

    /**
     * Names the operation; the interface places no constraint on its value.
     */
    String getOperation();

    /** Runs {@code query}, reporting progress through {@code onProgress}. */
    LogsResult queryLogs(LogsQuery query, Function1<? super String, Unit> onProgress);
}

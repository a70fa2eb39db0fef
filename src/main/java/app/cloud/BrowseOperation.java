package app.cloud;

import com.altatix.cloud.provider.BrowseCall;
import com.altatix.cloud.provider.BrowseResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The object-listing operation of a session. {@link CloudSession#browseOperation()} hands it out
 * when available, else null.
 */
public interface BrowseOperation {

    /** One listing call. */
    BrowseResult browse(BrowseCall args, Function1<? super String, Unit> onProgress);
}

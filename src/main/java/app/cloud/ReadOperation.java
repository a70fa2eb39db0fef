package app.cloud;

import com.altatix.cloud.provider.ReadCall;
import com.altatix.cloud.provider.ReadResult;

/**
 * The read operation of a session: runs one {@link ReadCall}.
 */
public interface ReadOperation {
    /**
     * Unlike most session ports, this takes no progress callback.
     */
    ReadResult read(ReadCall args) ;
}

package app.cloud;

/**
 * The raw-object-bytes operation of a session. {@link CloudSession#bytesOperation()} hands it out
 * when available, else null.
 */
public interface BytesOperation {

    /**
     * Names the operation; the interface sets no rule on it.
     */
    String getOperation();

    /** Raw object bytes, up to {@code capBytes}. */
    byte[] fetchBytes(String resource, String region, String key, int capBytes);
}

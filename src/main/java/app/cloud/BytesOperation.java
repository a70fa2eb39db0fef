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

    /** Raw bytes of object {@code key} in {@code bucket}, up to {@code maxBytes}; {@code region} may be null. */
    byte[] fetchBytes(String bucket, String key, String region, int maxBytes);
}

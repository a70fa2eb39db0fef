package app.cloud;

/** An open port-forwarding session. @see KubeService#openPortForward */
public interface PortForward extends AutoCloseable {

    /**
     * The local end of the forward.
     */
    int getLocalPort();

    /**
     * close(), inherited from AutoCloseable, ends the session.
     */
    boolean isOpen();
}

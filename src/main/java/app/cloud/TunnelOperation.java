package app.cloud;

import com.altatix.cloud.provider.CloudTunnelHost;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The tunnel operations of a session. {@link CloudSession#tunnelOperation()} hands them out when
 * available, else null.
 */
public interface TunnelOperation {

    /** Hosts reachable through a tunnel. */
    List<CloudTunnelHost> listTunnelHosts(String region, Function1<? super String, Unit> onProgress);

    /** The tunnel settings for {@code region}. */
    Map<String, String> tunnelConfig(String region);

    /** The operation {@link #listTunnelHosts} calls. */
    String getListHostsOperation();

    /** The operation {@link #tunnelConfig} calls. */
    String getTunnelConfigOperation();
}

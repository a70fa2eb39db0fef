package app.cloud;

import com.altatix.client.request.cloud.CloudKeysRequest;
import com.altatix.client.request.cloud.CloudMetricsRequest;
import com.altatix.client.response.cloud.CloudKeyFieldResponse;
import com.altatix.client.response.cloud.CloudProfileResponse;
import com.altatix.cloud.keys.StoredKeys;
import com.altatix.cloud.metrics.Signal;
import com.altatix.cloud.provider.Probe;
import com.altatix.cloud.provider.ProviderFacts;
import com.altatix.cloud.provider.capability.Capability;
import com.altatix.cloud.provider.capability.SecretStore;
import com.altatix.cloud.store.StoredConnection;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * One cloud provider, addressed by {@link #getId()}: facts, capabilities, keys, profiles and
 * sessions. The per-account operations live on {@link CloudSession}.
 */
public interface CloudProvider {

    /**
     * Each default accessor below calls facts() again, with nothing cached here, so getId(),
     * getLabel() and the rest always reflect what facts() currently returns.
     */
    ProviderFacts facts();

    default String getId() {
        return facts().getId();
    }

    default String getTool() {
        // Yields the tool's name rather than the tool. A null tool from facts() would throw a
        // NullPointerException here.
        return facts().getTool().getName();
    }

    default String getLabel() {
        return facts().getLabel();
    }

    default String getScopeNoun() {
        return facts().getScopeNoun();
    }

    /** Operations this provider supports. */
    Set<Capability> capabilities();

    /** The secret stores a session can enumerate; empty by default. */
    default List<SecretStore> secretStores() {
        // The Kotlin empty list is read-only, so callers must not add to it.
        return CollectionsKt.emptyList();
    }

    /** The default scope for a session, or null. */
    default String defaultScope() {
        // Null means no default scope, and callers must handle it.
        return null;
    }

    /** Whether metrics are read region by region. */
    boolean hasRegionalMetrics();

    // ── keys ──
    String getMetricsServiceName();
    String getLogsServiceName();
    String getKeysKind();
    List<CloudKeyFieldResponse> getKeyFields();
    StoredKeys loadKeys(CloudKeysRequest request) ;

    /**
     * The only metrics method on the provider itself. The per-session metrics port lives on
     * CloudSession.
     */
    Signal querySignal(CloudMetricsRequest request, String metric);

    /** The probes this provider declares. */
    List<Probe> getProbes();

    /** The region a connection that names none is read in, or null. */
    String getDefaultRegion();

    /** Host-CLI profiles on this machine. */
    List<CloudProfileResponse> listProfiles();

    /**
     * The arguments of the CLI command that signs {@code profile} in again, or null when it does
     * not sign in with a command.
     */
    List<String> signInArguments(CloudProfileResponse profile);

    /** Open a session against one connection's keys ({@code keys} is null for a signed-in profile). */
    CloudSession openSession(StoredConnection connection, StoredKeys keys);
}

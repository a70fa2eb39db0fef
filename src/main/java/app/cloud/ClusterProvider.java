package app.cloud;

import com.altatix.client.response.cloud.CloudProfileResponse;
import com.altatix.client.response.kube.KubeProfileResponse;
import com.altatix.cloud.kube.ManagedCluster;

import io.fabric8.kubernetes.api.model.ExecConfig;
import io.fabric8.kubernetes.client.OAuthTokenProvider;

import java.nio.file.Path;
import java.util.List;

/**
 * The Kubernetes-related part of a cloud provider: access hint, managed-cluster config,
 * profile listing, profile suggestion and a token source.
 */
public interface ClusterProvider {

    /**
     * Plain accessors taking no arguments.
     */
    String getKind();
    /**
     * The interface sets no rule relating this value to getKind(), so neither can stand in for the
     * other.
     */
    String getProvider();

    /** What to do when the cluster turns a signed-in identity away. */
    String getAccessHint();

    /** A {@link ManagedCluster} built from the given context name, kubeconfig cluster name, server and exec config. */
    ManagedCluster createCluster(String name, String cluster, String server, ExecConfig execConfig);

    /** The profile {@code execConfig} signs in with, or null when it is not this provider's. */
    String execProfile(ExecConfig execConfig);

    /** Profiles available for this provider. */
    List<CloudProfileResponse> listProfiles();

    /** {@code profiles} scoped to {@code cluster}. */
    List<KubeProfileResponse> mapKubeProfiles(ManagedCluster cluster, List<CloudProfileResponse> profiles) ;

    /** The profile to suggest out of the ranked {@code profiles}, or null. */
    String pickProfile(List<KubeProfileResponse> profiles);

    /** Token provider for the cluster's API requests. */
    OAuthTokenProvider createTokenProvider(String profile, String region, String clusterId);

    /** The identity (ARN) the profile's credentials sign in as. */
    String lookupIdentity(String profile, String region);

    /** The command, then its arguments, that writes the cluster's entry into the kubeconfig at {@code kubeconfig}. */
    List<String> updateKubeconfigCommand(String cluster, String region, String profile, Path kubeconfig);
}

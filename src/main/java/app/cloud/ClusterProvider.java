package app.cloud;

import com.altatix.client.response.cloud.CloudProfileResponse;
import com.altatix.client.response.kube.KubeProfileResponse;
import com.altatix.cloud.kube.ManagedCluster;

import io.fabric8.kubernetes.api.model.ExecConfig;
import io.fabric8.kubernetes.client.OAuthTokenProvider;

import java.nio.file.Path;
import java.util.List;

/**
 * The Kubernetes-related part of a cloud provider: default region, managed-cluster config,
 * profile listing, kubeconfig rendering and a token source.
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

    /** The region a new cluster defaults to when none is given. */
    String resolveRegion();

    /** A {@link ManagedCluster} built from the given cluster, region, namespace and exec config. */
    ManagedCluster createCluster(String cluster, String region, String namespace, ExecConfig execConfig);

    /** {@code execConfig} folded to a flat string. */
    String formatExecConfig(ExecConfig execConfig);

    /** Profiles available for this provider. */
    List<CloudProfileResponse> listProfiles();

    /** {@code profiles} scoped to {@code cluster}. */
    List<KubeProfileResponse> mapKubeProfiles(ManagedCluster cluster, List<CloudProfileResponse> profiles) ;

    /** A kubeconfig over {@code profiles}. */
    String renderKubeconfig(List<KubeProfileResponse> profiles);

    /** Token provider for the cluster's API requests. */
    OAuthTokenProvider createTokenProvider(String cluster, String region, String namespace);

    /** The stored credential name, or null. */
    String lookupCredential(String cluster, String region);

    /** Extra kubeconfig files for the cluster under {@code outputDir}. */
    List<String> collectKubeFiles(String cluster, String region, String namespace, Path outputDir);
}

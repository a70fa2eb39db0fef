package app.cloud

import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.client.response.kube.KubeProfileResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.kube.ManagedCluster
import io.fabric8.kubernetes.api.model.ExecConfig
import io.fabric8.kubernetes.client.OAuthTokenProvider
import java.io.File
import java.nio.file.Path
import java.util.function.Supplier
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sts.StsClient

/**
 * The AWS cloud plugin: reads EKS clusters out of kubeconfig exec blocks, lists the profiles in
 * the AWS config and presigns cluster tokens.
 *
 * It says what it knows: a cluster's name, region and account and, when the kubeconfig
 * pins a profile, its name.
 *
 * The token is minted the way `aws eks get-token` builds it (see [presignToken]),
 * so the facade sees plain cluster credentials and calls the apiserver itself.
 */
class EksClusterAuth(private val environment: CloudEnvironment) : ClusterProvider {
    override fun getProvider() = "aws"
    override fun getKind() = "eks"

    override fun getAccessHint() = "Give it an access entry on the cluster (EKS → Access), " +
            "or sign in as another profile."

    /**
     * Any failure reading the AWS config yields an empty list, so a broken config file shows as no
     * profiles rather than an error.
     */
    override fun listProfiles(): List<CloudProfileResponse> =
        runCatching { ProfileSource(environment).listProfiles() }.getOrDefault(emptyList())

    override fun createCluster(
        name: String,
        kubeconfigCluster: String?,
        host: String?,
        exec: ExecConfig?,
    ): ManagedCluster? {
        val args = exec?.args ?: emptyList()
        val info = clusterAndRegion(args, host)
        // The cluster's name from the exec args, else from a cluster ARN.
        val cluster = info?.first ?: clusterArnRegex.find(name)?.groupValues?.get(1)

        // The account from a cluster ARN, looked for in the name first.
        val account = clusterArnAccountRegex.find(name)?.groupValues?.get(1)
            ?: clusterArnAccountRegex.find(kubeconfigCluster ?: "")?.groupValues?.get(1)

        // Nothing here points at an EKS cluster.
        if (info == null && cluster == null && account == null) return null

        val env = exec?.env ?: emptyList()
        // AWS_PROFILE in the exec env wins over a --profile arg; a --profile with nothing after it
        // gives null.
        val profile = env.firstOrNull { it.name == "AWS_PROFILE" }?.value
            ?: args.indexOf("--profile").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        // The last argument is true only when exec args or an EKS host identified the cluster; a
        // match found only through an ARN leaves the region null and passes false.
        return ManagedCluster(cluster, info?.second, account, profile, info != null)
    }

    /** The profile an `aws` exec entry signs in with. */
    override fun execProfile(exec: ExecConfig): String? {
        // Only a command whose file name is `aws` counts, from any directory; other exec plugins
        // get null.
        if (File(exec.command).name != "aws") return null
        val args = exec.args ?: emptyList()
        val env = exec.env ?: emptyList()
        // The order is the exec env's AWS_PROFILE, then --profile, then this process's
        // AWS_PROFILE, then "default".
        env.firstOrNull { it.name == "AWS_PROFILE" }?.value?.let { return it }
        val index = args.indexOf("--profile")
        return index.takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            ?: environment.env["AWS_PROFILE"] ?: "default"
    }

    override fun mapKubeProfiles(
        cluster: ManagedCluster,
        profiles: List<CloudProfileResponse>,
    ): List<KubeProfileResponse> =
        KubeProfileRanker.rank(profiles, cluster.account, cluster.name, cluster.pluginProfile)

    override fun pickProfile(ranked: List<KubeProfileResponse>): String? = KubeProfileRanker.findBestRef(ranked)

    /**
     * The ARN `sts get-caller-identity` names for a profile's credentials. `us-east-1` stands in
     * when no region is given.
     */
    override fun lookupIdentity(ref: String, region: String?): String =
        StsClient.builder()
            .region(Region.of(region ?: "us-east-1"))
            .credentialsProvider(profileCredentials(ref))
            .apply { environment.endpoint?.let { endpointOverride(it) } }
            .build().use { it.getCallerIdentity().arn() }

    /** The `aws eks update-kubeconfig` command that writes the cluster's entry to [destination]. */
    override fun updateKubeconfigCommand(cluster: String, region: String, profile: String, destination: Path): List<String> {
        // The values end up on an aws CLI command line, so each is checked against the shape AWS allows.
        if (!namePattern.matches(cluster)) throw ApiStatusException(400, "$cluster is not an EKS cluster's name.")
        // Matches "us-east-1" and "us-gov-west-1", since the dash-word group repeats; rejects
        // "US-EAST-1" and "us-east".
        if (!regionPattern.matches(region)) throw ApiStatusException(400, "$region is not an AWS region.")
        if (!namePattern.matches(profile)) throw ApiStatusException(400, "$profile is not an AWS profile's name.")
        // Each value is its own list element, and the patterns forbid a leading '-', so none can
        // be read as an option.
        return listOf(
            "aws", "eks", "update-kubeconfig", "--name", cluster, "--region", region,
            "--profile", profile, "--kubeconfig", destination.toString(),
        )
    }

    /**
     * The credentials of a named profile, for both callers: the token provider and the caller
     * identity lookup. The AWS config file is read again whenever they are resolved, falling back
     * to the one found now; without one there is nothing to sign in with.
     */
    private fun profileCredentials(profile: String): AwsCredentialsProvider {
        val source = ProfileSource(environment)
        // The file is loaded here once so a missing config fails with 404 when the provider is
        // built, not at the first token.
        val file = source.loadProfileFile()
            ?: throw ApiStatusException(404, "There is no AWS config file on this machine.")
        return ProfileCredentialsProvider.builder()
            .profileFile(Supplier { source.loadProfileFile() ?: file })
            .profileName(profile)
            .build()
    }

    override fun createTokenProvider(ref: String, region: String, clusterId: String): OAuthTokenProvider {
        // Built once; each token call resolves the credentials again, so a rewritten profile file
        // is picked up.
        val credentials = profileCredentials(ref)
        return OAuthTokenProvider { presignToken(credentials, region, clusterId) }
    }

    /** Resolves the profile's credentials and presigns a token with them. */
    private fun presignToken(
        credentials: AwsCredentialsProvider,
        region: String,
        clusterId: String,
    ): String = StsTokenSigner.presign(credentials.resolveCredentials(), region, clusterId, endpoint = environment.endpoint)

    /**
     * Parses `--cluster-name` / `--region` out of exec args. A host naming
     * `<prefix>.<region>.eks.amazonaws.com` supplies the region when the args don't.
     * Null when there is neither a cluster name nor an EKS host.
     */
    private fun clusterAndRegion(args: List<String>, host: String?): Pair<String?, String?>? {
        val cluster = args.indexOf("--cluster-name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        var region = args.indexOf("--region").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        // A region from the args wins over one read from the host.
        region = region ?: host?.let { eksHostRegex.find(it)?.groupValues?.get(1) }
        // With no args, host "abc123.gr7.us-west-2.eks.amazonaws.com" gives (null, "us-west-2").
        if (cluster == null && (host == null || !eksHostRegex.containsMatchIn(host))) return null
        return cluster to region
    }

    companion object {
        /** Captures the region from an EKS API server host. */
        private val eksHostRegex = Regex("""\.([a-z0-9-]+)\.eks\.amazonaws\.com""")

        /**
         * Group 1 is everything after "cluster/" to the end:
         * "arn:aws:eks:us-east-1:111122223333:cluster/prod" gives "prod".
         */
        private val clusterArnRegex =
            Regex("""arn:aws[a-z-]*:eks:[a-z0-9-]+:\d{12}:cluster/(.+)$""")

        /**
         * Not anchored, so it also finds an ARN embedded in longer text such as a cluster name.
         */
        private val clusterArnAccountRegex =
            Regex("""arn:aws[a-z-]*:eks:[a-z0-9-]+:(\d{12}):cluster/""")

        /**
         * One to 128 characters, starting with a letter or digit.
         */
        private val namePattern = Regex("""^[A-Za-z0-9][A-Za-z0-9_.@-]{0,127}$""")
        private val regionPattern = Regex("""^[a-z]{2}(-[a-z]+)+-\d$""")
    }
}

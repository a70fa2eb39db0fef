package app.cloud

import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.cloud.CloudEnvironment
import io.fabric8.kubernetes.client.Config
import io.fabric8.kubernetes.client.ConfigBuilder
import io.fabric8.kubernetes.client.internal.KubeConfigUtils
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads the kubeconfig and matches each context to the cloud provider that manages its
 * cluster, if any.
 */
class KubeConfigReader(
    private val environment: CloudEnvironment,
    private val providers: List<ClusterProvider> = ProviderRegistry.createClusterProviders(environment),
) {
    /** The kubeconfig path, following KUBECONFIG or the home default, or null if absent. */
    fun findKubeconfig(): Path? {
        // A path that is missing or is not a regular file, such as a directory, gives null. A set
        // KUBECONFIG that fails this check does not fall back to the home default.
        return (envPath() ?: defaultPath()).takeIf { Files.isRegularFile(it) }
    }

    /** The kubeconfig path, whether or not it exists. */
    fun kubeconfigOrDefault(): Path = findKubeconfig() ?: envPath() ?: defaultPath()

    /** All contexts in the kubeconfig, with resolved details and issuable kubeconfigs. */
    fun listContexts(): List<KubeContextResponse> {
        val path = findKubeconfig() ?: return emptyList()
        val config = KubeConfigUtils.parseConfig(path.toFile())
        val clusters = config.clusters.orEmpty().associate { it.name to it.cluster }
        val users = config.users.orEmpty().associate { it.name to it.user }
        // A cloud's profiles are the same for every cluster in it, so each is listed at most once.
        val profiles = providers.associateWith { provider -> lazy { providerOptions(provider) } }
        return config.contexts.orEmpty().map { entry ->
            val inner = entry.context
            val user = users[inner?.user]
            val exec = user?.exec

            // This search is separate from the ownership search below, so the labelled provider
            // and the owning probe can come from different probes.
            val execSignIn = exec?.let { e ->
                providers.firstNotNullOfOrNull { probe -> probe.execProfile(e)?.let { probe.provider to it } }
            }
            val server = clusters[inner?.cluster]?.server

            // The first cloud that recognises this cluster owns it.
            val owner = providers.firstNotNullOfOrNull { probe ->
                probe.createCluster(entry.name, inner?.cluster, server, exec)?.let { probe to it }
            }
            val managed = owner?.second

            // A cloud with a login of its own offers that login's profiles, so the
            // kubeconfig can be issued for one of them.
            val options = if (owner != null && managed != null && managed.signsIn) {
                owner.first.mapKubeProfiles(managed, profiles.getValue(owner.first).value)
            } else {
                emptyList()
            }

            // The first matching rule wins, so an exec entry hides any token or certificate the
            // same user also has.
            val auth = when {
                exec != null -> {
                    val args = exec.args.orEmpty()
                    // For example, command /usr/bin/aws with args [--region, eu-west-1, eks,
                    // get-token, --cluster-name, x] becomes "aws eks get-token".
                    listOf(File(exec.command).name).plus(stripFlags(args).take(2)).joinToString(" ")
                }
                user?.authProvider != null -> user.authProvider.name
                !user?.token.isNullOrBlank() -> "token"
                !user?.tokenFile.isNullOrBlank() -> "token"
                user?.clientCertificate != null || user?.clientCertificateData != null -> "certificate"
                else -> "none"
            }

            KubeContextResponse(
                name = entry.name,
                cluster = inner?.cluster.orEmpty(),
                server = server,
                namespace = inner?.namespace,
                user = inner?.user,
                auth = auth,
                current = entry.name == config.currentContext,
                provider = execSignIn?.first,
                profile = execSignIn?.second,
                eksCluster = managed?.name,
                eksRegion = managed?.region,
                account = managed?.account,
                profiles = options,
                suggestedProfile = owner?.first?.pickProfile(options),
            )
        }
    }

    /**
     * The client config for one context, built from the kubeconfig.
     *
     * Pass a [profile] only when the kubeconfig has no login of its own: the server and
     * certificate still come from the kubeconfig, and the token is issued for the named
     * profile on demand.
     */
    fun clientConfig(contextName: String, profile: String?): Config {
        val path = findKubeconfig()
            ?: throw ApiStatusException(404, "There is no kubeconfig on this machine (~/.kube/config).")

        // The name must match exactly. This re-reads and re-probes the whole kubeconfig.
        val context = listContexts().firstOrNull { it.name == contextName }
            ?: throw ApiStatusException(404, "The kubeconfig has no context $contextName.")

        if (profile == null) {
            // With no profile, the kubeconfig's own user entry supplies the credentials.
            return Config.fromKubeconfig(contextName, path.toFile())
        }

        // A profile can only be looked up for a cloud's managed cluster.
        val cluster = context.eksCluster
            ?: throw ApiStatusException(
                400,
                "$contextName is not a cloud's managed cluster: it signs in with ${context.auth}.",
            )
        val region = context.eksRegion
            ?: throw ApiStatusException(400, "Say which region $contextName is in.")

        // The cluster's certificate authority comes from the kubeconfig.
        val ca = KubeConfigUtils.parseConfig(path.toFile())
            .clusters.orEmpty()
            .firstOrNull { it.name == context.cluster }
            ?.cluster
            ?.certificateAuthorityData

        // This walks the probes in the same order as listContexts, so it finds the same probe that
        // produced eksCluster.
        val provider = providerFor(contextName)
            ?: throw ApiStatusException(
                400,
                "$contextName is not a cloud's managed cluster: it signs in with ${context.auth}.",
            )

        // Only the server, CA and namespace come from the kubeconfig. The CA is null when the
        // cluster entry has no inline data.
        return ConfigBuilder(Config.empty())
            .withMasterUrl(context.server)
            .withCaCertData(ca)
            .withNamespace(context.namespace)
            .build()
            .apply {
                // The token comes from the provider for the given profile, never from the
                // kubeconfig user.
                oauthTokenProvider = provider.createTokenProvider(profile, region, cluster)
            }
    }

    /**
     * The cloud that owns a kubeconfig context, rebuilt the same way [listContexts] builds
     * it, or null when the context is not a cloud's managed cluster or cannot be found.
     */
    fun providerFor(contextName: String): ClusterProvider? {
        val path = findKubeconfig() ?: return null
        val config = KubeConfigUtils.parseConfig(path.toFile())
        val entry = config.contexts.orEmpty().firstOrNull { it.name == contextName } ?: return null
        val cluster = entry.context?.cluster
        val server = config.clusters.orEmpty().firstOrNull { it.name == cluster }?.cluster?.server
        val exec = config.users.orEmpty().firstOrNull { it.name == entry.context?.user }?.user?.exec
        // Probe order decides ownership, as it does in listContexts. A context with a dangling
        // cluster or user reference is still probed, with null values.
        return providers.firstOrNull { it.createCluster(entry.name, cluster, server, exec) != null }
    }

    /** The cloud probe that backs a provider kind, or null when no such cloud is built in. */
    fun providerByKind(kind: String): ClusterProvider? =
        providers.firstOrNull { it.kind == kind }

    private fun envPath(): Path? {
        val value = environment.env["KUBECONFIG"] ?: return null
        // KUBECONFIG is a path list; only its first non-blank entry is used.
        val first = value.split(File.pathSeparator).firstOrNull { it.isNotBlank() } ?: return null
        return Path.of(first)
    }

    /**
     * The default path is relative to the environment's home, not the process's.
     */
    private fun defaultPath(): Path = environment.home.resolve(".kube/config")

    // Drops flags and the values that follow flags written without '='.
    private fun stripFlags(args: List<String>): List<String> {
        val out = mutableListOf<String>()
        var skipNextValue = false
        for (a in args) {
            if (a.startsWith("-")) {
                // A flag with no '=' also drops the next plain argument. So [--output=json, eks]
                // keeps eks, while [--output, json, eks] keeps only eks.
                skipNextValue = !a.contains('=')
                continue
            }
            if (skipNextValue) {
                skipNextValue = false
                continue
            }
            out.add(a)
        }
        return out
    }

    private fun providerOptions(provider: ClusterProvider) =
        provider.listProfiles()
}

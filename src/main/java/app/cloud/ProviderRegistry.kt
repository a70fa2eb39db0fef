package app.cloud

import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.provider.ProviderFacts
import com.altatix.cloud.provider.ProviderTool

/** Factory for the configured cloud providers. */
object ProviderRegistry {
    /** Facts for the providers the agent recognises. */
    val providerFacts: List<ProviderFacts> = listOf(
        AwsProvider.DEFAULT_FACTS,
        GcpProvider.providerFacts,
        AzureProvider.defaultFacts,
    )

    /** Lookup by id. */
    private val factsById: Map<String, ProviderFacts> = providerFacts.associateBy { it.id }

    /** Build the cluster providers for the active environment. */
    fun createClusterProviders(env: CloudEnvironment): List<ClusterProvider> = listOf(
        EksClusterAuth(env),
    )

    /** Build the cloud providers, one per supported provider. */
    fun createProviders(env: CloudEnvironment, executor: CommandExecutor): List<CloudProvider> = listOf(
        AwsProvider(env),
        GcpProvider(env, executor),
        AzureProvider(env, executor),
    )

    /** Facts for an id, or a generic stub for ids the agent does not recognise. */
    fun factsFor(id: String): ProviderFacts = factsById[id] ?: ProviderFacts(
        id = id,
        label = id,
        accountNoun = "account",
        scopeNoun = null,
        tool = ProviderTool(name = id, install = "Install `$id`."),
    )

    /** Short display label for [id]. */
    fun labelFor(id: String): String = factsFor(id).label
}

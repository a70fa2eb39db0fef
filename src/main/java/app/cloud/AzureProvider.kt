/*
 * Implements CloudProvider for Azure: it describes its metrics, key fields and probes, lists
 * sign-in profiles through AzureProfiles, and opens an AzureSession on one subscription.
 * openSession chooses where tokens come from: stored service-principal keys, the AZURE_*
 * environment variables when the connection ref is "environment", or the CLI. Each choice is a
 * TokenSource lambda, so the fetch runs when the lambda is invoked, not when the session opens.
 * All sessions and the service-principal token request share one RestClient, and failures surface
 * as ApiStatusException or CodedException carrying an HTTP-style status.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudKeyFieldResponse
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.client.response.cloud.CloudSignInSetupResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.board.PanelRules
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.metrics.AzureMetric
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderFacts
import com.altatix.cloud.provider.ProviderTool
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.store.StoredConnection
import kotlin.time.Duration.Companion.seconds

/**
 * The Azure provider: it knows `az`, Azure's metric namespaces, and how to reach a subscription with either a CLI
 * sign-in or a service principal.
 */
class AzureProvider(private val environment: CloudEnvironment, private val commandRunner: CommandExecutor) :
    CloudProvider {

    /**
     * Reads the CLI profile file again on every listProfiles or tenantIdOf call, so sign-ins made
     * after startup show up.
     */
    private val profiles = AzureProfiles(environment)

    /* The REST client the sessions it opens reach Azure over. */
    private val httpClient = RestClient(environment)
    /**
     * querySignal stamps facts.id into every Signal it builds.
     */
    private val facts: ProviderFacts = defaultFacts
    private val capabilities: Set<Capability> = setOf(Capability.METRICS, Capability.API_READ)

    private val regionalMetrics: Boolean = false
    private val metricsLabel = "Azure Monitor"
    private val logsLabel = "Azure Monitor Logs"
    override fun hasRegionalMetrics(): Boolean = regionalMetrics
    override fun getMetricsServiceName(): String = metricsLabel
    override fun getLogsServiceName(): String = logsLabel
    private var defaultRegion: String? = null

    override fun getDefaultRegion(): String? = defaultRegion

    /**
     * loadKeys requires the first three fields; it does not read the fourth, scope.
     */
    override fun getKeysKind(): String = "service-principal"
    override fun getKeyFields(): List<CloudKeyFieldResponse> = listOf(
        CloudKeyFieldResponse("tenantId", "Tenant id"),
        CloudKeyFieldResponse("clientId", "Client id"),
        CloudKeyFieldResponse("clientSecret", "Client secret", true),
        CloudKeyFieldResponse("scope", "Subscription id"),
    )

    override fun capabilities(): Set<Capability> = capabilities
    override fun facts(): ProviderFacts = facts

    /* The areas `az` can see; the request behind each probe is kept in AzureProbes. */
    override fun getProbes(): List<Probe> = AzureProbes.getProbePairs().map { it.first }

    override fun listProfiles(): List<CloudProfileResponse> = profiles.listProfiles()

    /* The `az login` arguments that sign this profile in again, naming its tenant when the CLI knows it. */
    override fun signInArguments(profile: CloudProfileResponse): List<String>? {
        // Only subscriptions from the CLI profile have kind "az"; the environment service
        // principal has kind "service-principal" and gets null here.
        if (profile.kind != "az") return null
        // Null when the profile file is missing or unreadable, or no subscription has this id.
        val tenantId = profiles.tenantIdOf(profile.ref)
        // For tenant t1 this gives [login, --tenant, t1]; the executable name is not part of the
        // list.
        return if (tenantId == null) listOf("login") else listOf("login", "--tenant", tenantId)
    }

    /* A metric read by its raw Azure name, in the namespace the request names. */
    override fun querySignal(request: CloudMetricsRequest, label: String): Signal {
        val stat = request.stat ?: "Average"
        // Without a namespace the metric cannot be tied to a resource type, so the request fails
        // with 400 before any Signal is built.
        val namespace = request.namespace ?: throw ApiStatusException(
            400,
            "A raw Azure metric needs its resource type as namespace: Microsoft.Web/sites.",
        )
        // The shown statistic maps Total to Sum, while AzureMetric keeps the raw one. For label
        // Requests, stat Total and namespace Microsoft.Web/sites, this gives id custom.Requests,
        // shown stat Sum and aggregation Total.
        return Signal(
            "custom.$label",
            label,
            "custom",
            "",
            null,
            if (stat == "Total") "Sum" else stat,
            AzureMetric(resourceType = namespace, metric = label, aggregation = stat),
            facts.id,
        )
    }

    /* Service-principal credentials, for a sign-in with no token to offer. */
    override fun loadKeys(request: CloudKeysRequest): StoredKeys {
        val tenantId = request.tenantId
        val clientId = request.clientId
        val clientSecret = request.clientSecret
        // The check runs before trimming, so a value of only spaces counts as blank and is
        // rejected.
        if (tenantId.isNullOrBlank() || clientId.isNullOrBlank() || clientSecret.isNullOrBlank()) {
            throw ApiStatusException(400, "A service principal needs a tenant id, a client id and a client secret.")
        }
        // Values are stored trimmed, so " abc " is saved as "abc".
        return StoredKeys(
            tenantId = tenantId.trim(),
            clientId = clientId.trim(),
            clientSecret = clientSecret.trim(),
        )
    }

    override fun openSession(connection: StoredConnection, keys: StoredKeys?): CloudSession {
        // Every path needs a subscription, and it is checked before the keys are looked at.
        val subscription = connection.scope
            ?: throw ApiStatusException(400, "Say which Azure subscription to read.")
        // Order matters: stored keys win, so a connection with ref "environment" that also has
        // keys uses the keys. In the environment branch the variables are read now, but a missing
        // one only fails with 400 once a token is fetched.
        return when {
            // The client id is handed to the session here, while the CLI branch passes null.
            keys != null -> AzureSession(
                httpClient, servicePrincipalTokenSource(
                    keys.tenantId,
                    keys.clientId,
                    keys.clientSecret,
                ), subscription, keys.clientId,
            )

            /* A service principal handed over by environment variables rather than stored. */
            connection.ref == "environment" -> AzureSession(
                httpClient,
                servicePrincipalTokenSource(
                    environment.env["AZURE_TENANT_ID"],
                    environment.env["AZURE_CLIENT_ID"],
                    environment.env["AZURE_CLIENT_SECRET"],
                ),
                subscription,
                environment.env["AZURE_CLIENT_ID"],
            )

            else -> AzureSession(httpClient, cliTokenSource(subscription), subscription, null)
        }
    }

    /* A Management API token from `az` for this subscription; `--resource` sets the token's audience. */
    private fun cliTokenSource(subscription: String): TokenSource = TokenSource { fetchCliToken(subscription) }

    /**
     * Runs the provider's tool with account get-access-token for this subscription, waiting at
     * most 30 seconds.
     */
    private fun fetchCliToken(subscription: String): String {
        val result = commandRunner.executeBlocking(
            tool,
            listOf(
                "account",
                "get-access-token",
                "--subscription",
                subscription,
                "--resource",
                "https://management.azure.com/",
                "--output",
                "json",
            ),
            30.seconds,
        )
        // A failed command becomes 401, and the command's own message goes only to standard error.
        if (!result.ok) {
            /* The user is told to sign in again; what the command said goes to the log. */
            System.err.println("Cloud: the Azure token command failed: ${result.said}")
            throw CodedException(401, "Azure did not give this sign-in a token. Sign in to Azure again.")
        }
        // Reads the command's output as JSON. A run that succeeds but has no accessToken field
        // becomes 502.
        return Json.mapper.readTree(result.out)["accessToken"]?.asString()
            ?: throw CodedException(502, "Azure did not give this sign-in a token. Sign in to Azure again.")
    }

    /**
     * The three values are captured now and checked only when the lambda runs.
     */
    private fun servicePrincipalTokenSource(
        tenantId: String?,
        clientId: String?,
        clientSecret: String?,
    ): TokenSource = TokenSource { fetchServicePrincipalToken(tenantId, clientId, clientSecret) }

    private fun fetchServicePrincipalToken(tenantId: String?, clientId: String?, clientSecret: String?): String {
        // Checked again because the environment branch passes values that may be null.
        if (tenantId.isNullOrBlank() || clientId.isNullOrBlank() || clientSecret.isNullOrBlank()) {
            throw CodedException(400, "A service principal needs a tenant id, a client id and a client secret.")
        }
        // OAuth client-credentials grant against the tenant's v2.0 endpoint; the .default scope
        // asks for the Management API permissions already granted to the app.
        val answer = httpClient.postForm(
            "https://login.microsoftonline.com/$tenantId/oauth2/v2.0/token",
            mapOf(
                "grant_type" to "client_credentials",
                "client_id" to clientId,
                "client_secret" to clientSecret,
                "scope" to "https://management.azure.com/.default",
            ),
        )
        if (!answer.ok) {
            // Prefers Azure's error_description. A 400 reply with no JSON body gives "Azure
            // refused the service principal: HTTP 400".
            val description = answer.json?.get("error_description")?.asString() ?: "HTTP ${answer.status}"
            throw CodedException(401, "Azure refused the service principal: $description")
        }
        // A successful reply without access_token becomes 502.
        return answer.json?.get("access_token")?.asString()
            ?: throw CodedException(502, "Azure gave no token.")
    }

    /**
     * One shared ProviderFacts instance; its panel rule repeats the namespace message querySignal
     * raises.
     */
    companion object {
        /**
         * The Azure facts: its CLI, signals, panel rules and clues.
         */
        @JvmStatic
        val defaultFacts: ProviderFacts = ProviderFacts(
            id = "azure",
            label = "Azure",
            scopeNoun = "subscription",
            accountNoun = "Azure subscription",
            tool = ProviderTool(
                "az",
                "Install the Azure CLI: https://learn.microsoft.com/cli/azure/install-azure-cli",
                setup = CloudSignInSetupResponse("Sign in with az", "az login"),
            ),
            signals = AzureSignals,
            panels = PanelRules(
                "A raw Azure metric needs its resource type as namespace: Microsoft.Web/sites.",
            ),
            clues = AzureClues,
        )
    }
}

/*
 * Describes AWS to the wider cloud layer: fixed facts, key fields, probes and service names, plus
 * checks on typed keys and the building of sessions. A connection reaches openSession, which picks
 * its region and asks credentialsProvider for credentials: stored keys win, the ref environment
 * reads environment variables, and any other ref is read as a named profile from the local config
 * file. Raw metric requests become Signals whose AwsMetric carries the caller's namespace and
 * dimensions. The only state is the ProfileSource built from the environment, which profile
 * listing and profile credentials share.
 */
package app.cloud

import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudKeyFieldResponse
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.client.response.cloud.CloudSignInSetupResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.board.PanelRules
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.metrics.AwsMetric
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderFacts
import com.altatix.cloud.provider.ProviderTool
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.provider.capability.SecretStore
import com.altatix.cloud.setup.RankingHints
import com.altatix.cloud.store.StoredConnection
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.EnvironmentVariableCredentialsProvider
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.profiles.ProfileFile
import java.util.function.Supplier

/**
 * AWS, a [CloudProvider].
 */
class AwsProvider(private val environment: CloudEnvironment) : CloudProvider {

    /**
     * listProfiles and credentialsProvider both go through this one source, so they read the same
     * config file.
     */
    private val profiles = ProfileSource(environment)
    override fun facts() = DEFAULT_FACTS
    override fun capabilities() = Capability.entries.toSet()
    override fun secretStores(): List<SecretStore> = AwsSecretProvider.STORES
    override fun defaultScope() = "us-east-1"
    override fun hasRegionalMetrics() = true
    override fun getMetricsServiceName() = "CloudWatch"
    override fun getLogsServiceName() = "CloudWatch Logs"
    override fun getKeysKind() = "keys"
    /**
     * Only the secret access key is marked secret, so the other two fields can be shown as typed.
     */
    override fun getKeyFields() = listOf(
        CloudKeyFieldResponse("accessKeyId", "Access key id"),
        CloudKeyFieldResponse("secretAccessKey", "Secret access key", secret = true),
        CloudKeyFieldResponse("regions", "Regions"),
    )
    override fun getProbes(): List<Probe> = ProbeCatalog.allProbes

    /**
     * Both values are trimmed, and a null counts as an empty string, so a missing field fails the
     * same checks as a blank one. The id must match keyIdPattern, e.g. AKIA plus 16 capitals or
     * digits, 20 characters in all. The secret is checked only for a trimmed length of 40. Either
     * failure throws status 400, before anything is stored.
     */
    override fun loadKeys(request: CloudKeysRequest): StoredKeys {
        val accessKeyId = request.accessKeyId?.trim() ?: ""
        val secretAccessKey = request.secretAccessKey?.trim() ?: ""
        if (!accessKeyId.matches(keyIdPattern)) {
            throw ApiStatusException(400, "An AWS access key id is 20 capitals and digits, starting AKIA.")
        }
        if (secretAccessKey.length != 40) {
            throw ApiStatusException(400, "An AWS secret access key is 40 characters.")
        }
        return StoredKeys(accessKeyId, secretAccessKey)
    }

    /**
     * The Signal id is the name with custom. in front, and the statistic defaults to Average.
     * Every dimension key in the request becomes a dimension whose value is fixed to the one
     * given. A request without a namespace throws status 400.
     */
    override fun querySignal(request: CloudMetricsRequest, name: String): Signal {
        val namespace = request.namespace
            ?: throw ApiStatusException(400, "A raw CloudWatch metric needs its namespace: AWS/RDS.")
        return Signal(
            "custom.$name",
            name,
            "custom",
            "",
            null,
            request.stat ?: "Average",
            AwsMetric(
                namespace = namespace,
                metric = name,
                dimensions = request.dimensions.keys.toList(),
                fixed = request.dimensions,
            ),
            DEFAULT_FACTS.id,
        )
    }

    override fun listProfiles(): List<CloudProfileResponse> = profiles.listProfiles()

    override fun signInArguments(profile: CloudProfileResponse): List<String>? =
        ProfileSource.signInArguments(profile.kind, profile.ref)

    /**
     * The session takes its name from the connection ref and its endpoint unchanged from the
     * environment.
     */
    override fun openSession(connection: StoredConnection, keys: StoredKeys?): CloudSession {
        // Only the first listed region is used. With none, the session falls back to defaultRegion's
        // value, us-east-1.
        val region = connection.regions.firstOrNull() ?: defaultRegion
        return AwsCloudProbe(
            credentialsProvider = credentialsProvider(connection, keys),
            name = connection.ref,
            region = region,
            endpoint = environment.endpoint,
        )
    }

    /**
     * Credentials are chosen in a fixed order. Stored keys come first, whatever the ref. Next, the
     * ref environment reads environment variables. Otherwise the ref names a profile. Stored keys
     * with a null id or secret throw status 400. A profile ref on a machine with no config file
     * throws status 404.
     */
    private fun credentialsProvider(connection: StoredConnection, keys: StoredKeys?): AwsCredentialsProvider {
        if (keys != null) {
            return StaticCredentialsProvider.create(
                AwsBasicCredentials.create(
                    keys.accessKeyId ?: throw ApiStatusException(400, "The access key id is missing"),
                    keys.secretAccessKey ?: throw ApiStatusException(400, "The secret access key is missing"),
                ),
            )
        }
        if (connection.ref == "environment") return EnvironmentVariableCredentialsProvider.create()
        val file: ProfileFile = profiles.loadProfileFile()
            ?: throw ApiStatusException(404, "There is no AWS config file on this machine.")
        // Re-reads the config file on each use, falling back to the one found now
        return ProfileCredentialsProvider.builder()
            .profileFile(Supplier { profiles.loadProfileFile() ?: file })
            .profileName(connection.ref)
            .build()
    }

    companion object {
        val DEFAULT_FACTS = ProviderFacts(
            id = "aws",
            label = "AWS",
            accountNoun = "account",
            scopeNoun = "account",
            tool = ProviderTool(
                name = "aws",
                install = "Install the AWS CLI: https://aws.amazon.com/cli/",
                setup = CloudSignInSetupResponse(
                    title = "Set up AWS SSO",
                    command = "aws configure sso",
                ),
            ),
            signals = AwsSignalCatalog,
            ranking = RankingHints(namedByFolder = true, selectedBy = "AWS_PROFILE", regionCounts = true),
            panels = PanelRules(
                rawMetricNamespace = "A raw CloudWatch metric needs its namespace: AWS/RDS.",
                logGroups = "Name the log groups to read: /ecs/checkout, or a prefix with *.",
            ),
            clues = AwsClueProvider,
        )

        /**
         * Takes AKIA or ASIA followed by exactly 16 capitals or digits. The anchors reject
         * anything longer, so 21 characters fail.
         */
        private val keyIdPattern = Regex("^(AKIA|ASIA)[A-Z0-9]{16}$")
    }

    /**
     * Gives the same region as defaultScope.
     */
    override fun getDefaultRegion() = "us-east-1"
}

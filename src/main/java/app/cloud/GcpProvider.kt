package app.cloud

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudKeyFieldResponse
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.client.response.cloud.CloudSignInSetupResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.metrics.GcpMetric
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderFacts
import com.altatix.cloud.provider.ProviderTool
import com.altatix.cloud.provider.capability.Capability
import com.altatix.cloud.setup.RankingHints
import com.altatix.cloud.store.StoredConnection
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.auth.http.HttpTransportFactory
import com.google.auth.oauth2.GoogleCredentials
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * Google Cloud (the `gcp` provider): service-account key files, `gcloud` sign-ins and Application Default credentials.
 */
class GcpProvider internal constructor(
  private val environment: CloudEnvironment,
  private val runner: CommandExecutor,
) : CloudProvider {
  private val profiles = GcloudProfileLoader(environment)
  private val client = RestClient(environment)

  /** The google-auth library's token requests go to the addresses the environment gives, like every REST call. */
  private val transport = HttpTransportFactory {
    NetHttpTransport.Builder()
      .setConnectionFactory { url -> environment.rest(url.toString()).toURL().openConnection() as HttpURLConnection }
      .build()
  }

  override fun facts(): ProviderFacts = PROVIDER_FACTS

  override fun capabilities(): Set<Capability> =
    setOf(Capability.METRICS, Capability.LOGS, Capability.API_READ)
  override fun hasRegionalMetrics(): Boolean = false

  override fun getMetricsServiceName(): String = "Cloud Monitoring"
  override fun getLogsServiceName(): String = "Cloud Logging"

  override fun getKeysKind(): String = "service-account"
  override fun getKeyFields(): List<CloudKeyFieldResponse> =
    listOf(
      CloudKeyFieldResponse("keyFile", "Service account key file (path)"),
      CloudKeyFieldResponse("scope", "Project"),
      CloudKeyFieldResponse("regions", "Regions"),
    )

  /** The probes of the probe catalog's pairs. */
  override fun getProbes(): List<Probe> = GcpProbes.probes.map { it.first }

  override fun getDefaultRegion(): String = "us-central1"

  override fun loadKeys(request: CloudKeysRequest): StoredKeys {
    // Only a pointer to the key file is stored, so the file must exist; a leading "~/" is expanded against the
    // home directory.
    val typed = request.keyFile?.trim().orEmpty()
    // A leading "~/" is resolved against the environment's home directory; any other path is kept
    // exactly as typed, so a relative path depends on the working directory.
    val keyFile = if (typed.startsWith("~/")) environment.home.resolve(typed.removePrefix("~/")).toString() else typed
    // Input that is blank after trimming, or that names a directory or a missing file, is rejected
    // with a 400; the message shows the value as the user typed it.
    if (keyFile.isEmpty() || !Files.isRegularFile(Path.of(keyFile))) {
      throw ApiStatusException(400, "There is no key file at ${request.keyFile}.")
    }
    return StoredKeys(keyFile = keyFile)
  }

  /**
   * Translates the generic request into a Cloud Monitoring filter. The statistic picks the aligner; "sum" reads as
   * ALIGN_DELTA and is labelled "Sum".
   */
  override fun querySignal(request: CloudMetricsRequest, metric: String): Signal {
    val statistic = request.stat ?: "Average"
    val statisticLowerCase = statistic.lowercase()
    // The statistic is matched without regard to case. Unknown values fall back to ALIGN_MEAN, but
    // statLabel still shows the statistic as the user gave it.
    val aligner = when (statisticLowerCase) {
      "sum" -> "ALIGN_DELTA"
      "p99" -> "ALIGN_PERCENTILE_99"
      "maximum", "max" -> "ALIGN_MAX"
      "minimum", "min" -> "ALIGN_MIN"
      else -> "ALIGN_MEAN"
    }
    // The first dimension names the resource; without one, "resource_name" is used.
    val resourceLabel = request.dimensions.keys.firstOrNull() ?: "resource_name"
    // Each dimension becomes one equality test, so {zone: a, name: b} gives resource.labels.zone =
    // "a" AND resource.labels.name = "b". With no dimensions the filter is null, not an empty
    // string.
    val filter = request.dimensions.entries
        .joinToString(" AND ") { (key, value) -> "resource.labels.$key = \"$value\"" }
        .ifEmpty { null }
    // The label is the text after the last '/', so
    // "compute.googleapis.com/instance/cpu/utilization" becomes "utilization".
    return Signal(
      id = "custom.$metric",
      label = metric.substringAfterLast('/'),
      kind = "custom",
      unit = "",
      icon = null,
      stat = if (aligner == "ALIGN_DELTA") "Sum" else statistic,
      source = GcpMetric(metric, resourceLabel, aligner, filter = filter),
      provider = PROVIDER_FACTS.id,
    )
  }

  override fun listProfiles(): List<CloudProfileResponse> = profiles.listProfiles()

  /**
   * This returns gcloud sign-in arguments, not regions. A gcloud profile with no principal gets
   * null. The sign-in names its configuration, as `gcloud auth login` makes the account that of the
   * configuration it runs in.
   */
  override fun signInArguments(profile: CloudProfileResponse): List<String>? = when (profile.kind) {
    "gcloud" ->
      profile.principal?.let { listOf("auth", "login", it, "--configuration=${profile.ref.removePrefix("gcloud:")}") }
    "adc" -> listOf("auth", "application-default", "login")
    else -> null
  }

  override fun openSession(connection: StoredConnection, keys: StoredKeys?): CloudSession {
    val project = connection.scope ?: throw ApiStatusException(400, "Say which Google Cloud project to read.")
    // A stored key file takes precedence over the ref. After that come "adc" and then
    // "gcloud:<configuration>".
    val tokens = when {
      keys?.keyFile != null ->
        tokenProvider { GoogleCredentials.fromStream(Files.newInputStream(Path.of(keys.keyFile)), transport) }
      // The Application Default credentials file is the one listProfiles showed for this environment.
      connection.ref == "adc" ->
        tokenProvider {
          profiles.findCredentialsPath()?.let { GoogleCredentials.fromStream(Files.newInputStream(it), transport) }
            ?: GoogleCredentials.getApplicationDefault(transport)
        }
      connection.ref.startsWith("gcloud:") -> {
        val configuration = connection.ref.removePrefix("gcloud:")
        // The account is null when the configuration or its core/account entry is missing.
        val account = profiles.loadConfiguration(configuration)?.getValue("core", "account")
        return GoogleCloudProvider(
          client,
          TokenSource {
            // Each token request runs the CLI again, and these tokens are not narrowed to the
            // read-only scope.
            runTokenCommand(listOf("auth", "print-access-token", "--configuration=$configuration"))
          },
          project,
          account,
        )
      }
      else ->
        throw ApiStatusException(404, "No Google Cloud sign-in named ${connection.ref} on this machine.")
    }
    // A key file names its own service account; the other sessions ask Google who the token belongs to.
    val account = keys?.keyFile?.let { file ->
      runCatching { Json.mapper.readTree(Files.readString(Path.of(file))).get("client_email")?.asString() }.getOrNull()
    }
    return GoogleCloudProvider(client, tokens, project, account)
  }

  /** Runs the gcloud CLI with the given arguments and returns its trimmed output, the access token. */
  private fun runTokenCommand(args: List<String>): String {
    val result = runner.executeBlocking(tool, args, 30.seconds)
    if (!result.ok) {
      // The CLI's output goes only to stderr; the caller sees just the generic 401.
      System.err.println("Cloud: the Google Cloud token command failed: ${result.said}")
      throw CodedException(
        401,
        "Google Cloud did not give this sign-in a token. Sign in to Google Cloud again.",
      )
    }
    return result.out.trim()
  }

  /** A token source that scopes the credentials read-only and refreshes them when they have expired. */
  private fun tokenProvider(fn: () -> GoogleCredentials): TokenSource = TokenSource {
    try {
      // fn runs on every token request, so the key file or Application Default credentials are
      // read again each time.
      val credentials = fn().createScoped("https://www.googleapis.com/auth/cloud-platform.read-only")
      credentials.refreshIfExpired()
      credentials.accessToken?.tokenValue
        ?: throw CodedException(401, "The Google credentials gave no token.")
    } catch (e: IOException) {
      // A missing or unreadable key file, or absent Application Default credentials, surfaces here
      // as a 401 that keeps the cause.
      throw CodedException(401, "Could not get a Google Cloud token: ${e.message}", e)
    }
  }

  companion object {
    val providerFacts: ProviderFacts get() = PROVIDER_FACTS

    private val PROVIDER_FACTS = ProviderFacts(
      id = "gcp",
      label = "Google Cloud",
      scopeNoun = "project",
      accountNoun = "Google Cloud project",
      tool = ProviderTool(
        name = "gcloud",
        install = "Install the Google Cloud CLI: https://cloud.google.com/sdk/docs/install",
        homePaths = listOf("google-cloud-sdk/bin"),
        setup = CloudSignInSetupResponse("Sign in with gcloud", "gcloud auth login"),
      ),
      signals = GcpSignalCatalog,
      ranking = RankingHints(),
      clues = GcpClueProvider,
    )
  }
}

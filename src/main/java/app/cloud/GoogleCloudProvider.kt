/*
 * Serves one Google Cloud project over REST: identity lookup, per-service access checks, paged
 * resource listing, metric and log queries, and single GETs against googleapis.com hosts. All
 * calls share one bearer token, fetched lazily once. Probe templates from GcpProbes get the
 * encoded project id in {p} and the encoded region in {r}. Error answers pass through
 * GcpAccessClassifier, and refused turns them into CallFailure with an HTTP-style status.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.Identity
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ReadCall
import com.altatix.cloud.provider.ReadResult
import com.altatix.cloud.provider.rest.RestAnswer
import java.net.URI
import java.net.URLEncoder

/** Google Cloud over direct REST, scoped to one project. */
class GoogleCloudProvider(
    private val http: RestClient,
    private val tokens: TokenSource,
    private val projectId: String,
    private val principal: String?,
) : CloudSession {

    // fetched from the token source once, on first use
    private val accessToken: String by lazy { tokens.token() }

    override fun getIdentityOperation() = "GET cloudresourcemanager/v1/projects"

    private val metrics: MetricsOperation = object : MetricsOperation {
        override fun getOperation(): String = "GET monitoring/v3/timeSeries"

        // Builds a new fetcher per query and hands it the token as a property reference, so the
        // token is still fetched only once.
        override fun queryMetrics(query: MetricsQuery, onCall: (String) -> Unit): MetricsResult =
            MetricsSeriesFetcher(http, ::accessToken, projectId) { refused(it) }.query(query, onCall)
    }

    private val logs: LogsOperation = object : LogsOperation {
        override fun getOperation(): String = "POST logging/v2/entries:list"

        override fun queryLogs(query: LogsQuery, onCall: (String) -> Unit): LogsResult =
            GcpLogsClient(http, ::accessToken, projectId) { refused(it) }.fetchLogs(query, onCall)
    }

    private val read: ReadOperation = ReadOperation { call -> readInternal(call) }

    override fun resolveIdentity(): Identity {
        val answer = http.get("https://cloudresourcemanager.googleapis.com/v1/projects/${projectId.enc()}", accessToken)
        if (!answer.ok) {
            val verdict = GcpAccessClassifier.classify(answer)
            // 401 stays 401, both 403 and 404 become 403, and any other failure becomes 502. For
            // example, a 500 answer is thrown as 502.
            val status = if (answer.status == 401) 401 else if (answer.status == 403 || answer.status == 404) 403 else 502
            throw CallFailure(status, "Google Cloud refused project $projectId: ${verdict.detail}")
        }
        val body = answer.json
        // The configured projectId is the fallback when the body has no projectId, while the name
        // may stay null.
        return Identity(
            body?.get("projectId")?.asString() ?: projectId,
            body?.get("name")?.asString(),
            principal ?: runCatching {
                // This lookup runs only when no principal was given. Any failure here falls
                // back to the fixed label.
                http.get("https://oauth2.googleapis.com/tokeninfo?access_token=${accessToken.enc()}", accessToken)
                    .json?.get("email")?.asString()
            }.getOrNull() ?: "Application Default Credentials",
        )
    }

    override fun checkAccess(probe: Probe, region: String?): AccessResult {
        val template = GcpProbes.probes.firstOrNull { it.first.service == probe.service }?.second
            ?: return AccessResult("failed", "No probe for ${probe.service}")
        return try {
            // A null region becomes an empty string, so {r} is replaced with nothing.
            GcpAccessClassifier.classify(http.get(template.replace("{p}", projectId.enc()).replace("{r}", (region ?: "").enc()), accessToken))
        } catch (e: CallFailure) {
            AccessResult("failed", e.message)
        }
    }

    override fun listResources(
        probe: Probe, region: String?,
        onPage: (String) -> Unit,
    ): List<CloudResourceResponse> {
        val template = GcpProbes.probes.firstOrNull { it.first.service == probe.service }?.second
            ?: throw CallFailure(400, "No inventory for ${probe.service}.")
        // onPage receives the probe's operation name once per page, not the page contents.
        return ResourcePager.fetchAllPages(
            http, template.replace("{p}", projectId.enc()).replace("{r}", (region ?: "").enc()),
            accessToken, region, probe.label, { onPage(probe.operation) },
            ::refused,
        )
    }

    override fun metricsOperation(): MetricsOperation = metrics

    override fun logsOperation(): LogsOperation = logs

    override fun readOperation(): ReadOperation = read

    /** One GET to any address the caller names on a googleapis.com host,
     *  continued with `pageToken` when the call carries a next token. */
    private fun readInternal(call: ReadCall): ReadResult {
        val raw = call.path?.trim() ?: throw CallFailure(400, "Give the REST address to GET: https://run.googleapis.com/v2/projects/$projectId/locations/REGION/services")
        val url = if (raw.startsWith("/")) "https://cloudresourcemanager.googleapis.com$raw" else raw
        // A URL that cannot be parsed yields an empty host, which then fails the host check below.
        val host = runCatching { URI.create(url).host }.getOrNull().orEmpty()
        if (!url.startsWith("https://") || !host.endsWith(".googleapis.com")) {
            throw CallFailure(403, "Only Google Cloud's own APIs (https://*.googleapis.com) are read.")
        }
        val continued = call.next?.let { "$url${if (url.contains('?')) "&" else "?"}pageToken=${it.enc()}" } ?: url
        // The operation label uses the host prefix and raw path of the unpaged URL, so it leaves
        // out the query and the token, as in "GET run/v2/projects/p/locations/r/services".
        return ResourcePager.readPage(
            http, continued, accessToken,
            "GET ${host.removeSuffix(".googleapis.com")}${URI.create(url).rawPath}",
            ::refused,
        )
    }

    private fun refused(answer: RestAnswer): CallFailure {
        val verdict = GcpAccessClassifier.classify(answer)
        // A "not-enabled" verdict maps to 409, "denied" to 403, and every other verdict to 502.
        // The message falls back to "HTTP <status>" when the verdict has no detail.
        val status = if (verdict.state == "denied") 403 else 502
        return CallFailure(
            if (verdict.state == "not-enabled") 409 else status,
            verdict.detail ?: "HTTP ${answer.status}",
        )
    }

    private fun String.enc(): String = URLEncoder.encode(this, Charsets.UTF_8)
}

/*
 * Reads one Azure subscription through Resource Manager, sending every REST call through
 * restClient with one lazily fetched bearer token. resolveIdentity checks the subscription and
 * names the signed-in principal. checkAccess and listResources look up an address template in the
 * AzureProbes table by service, metrics are handed to AzureMetricsFetcher, and readOperation
 * guards free-form ARM reads. Refused answers are classified by AccessClassifier and become
 * CallFailure codes, either inline or through refused.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.Identity
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ReadCall
import com.altatix.cloud.provider.ReadResult
import com.altatix.cloud.provider.rest.RestAnswer
import tools.jackson.databind.JsonNode
import java.net.URI
import java.util.Base64

/**
 * A session on one Azure subscription, read through Azure Resource
 * Manager with a bearer token taken once from [tokenSource].
 */
class AzureSession(
    private val restClient: RestClient,
    private val tokenSource: TokenSource,
    private val subscriptionId: String,
    private val fallbackIdentity: String?,
) : CloudSession {
    /**
     * Fetched from tokenSource on first use, then reused by every call this session makes, metrics
     * included.
     */
    private val token: String by lazy { tokenSource.token() }

    /**
     * The label reported for the identity lookup that resolveIdentity sends to the subscriptions
     * endpoint.
     */
    override fun getIdentityOperation(): String = "GET subscriptions"

    override fun resolveIdentity(): Identity {
        // The api-version is fixed in the address. Reading token here triggers the lazy fetch if
        // no earlier call has made it; if tokenSource throws, lazy caches nothing and the next
        // call tries again.
        val answer = restClient.get(
            "https://management.azure.com/subscriptions/$subscriptionId?api-version=2022-12-01", token,
        )
        if (!answer.ok) {
            // The classification supplies only the detail text; the status below comes from the
            // raw HTTP code.
            val refusal = AccessClassifier.classify(answer)
            // A 401 stays 401, a 403 or 404 on the subscription both become 403, and anything else
            // becomes 502.
            val status = when (answer.status) {
                401 -> 401
                403, 404 -> 403
                else -> 502
            }
            throw CallFailure(status, "Azure refused subscription $subscriptionId: ${refusal.detail}")
        }
        // answer.json may be null, so every field read below is null-safe and falls back to the
        // given values.
        val document = answer.json
        // The token's own claims name the signed-in identity when none was given.
        val display = fallbackIdentity ?: decodeJwt(token)?.let { fromToken ->
            listOf("upn", "unique_name", "email", "appid")
                .firstNotNullOfOrNull { fromToken.get(it)?.asString() }
        } ?: "Azure sign-in"
        // The subscription id in the response body wins; the one passed in is used only when the
        // body lacks it.
        return Identity(
            account = document?.get("subscriptionId")?.asString() ?: subscriptionId,
            accountName = document?.get("displayName")?.asString(),
            principal = display,
        )
    }

    override fun checkAccess(probe: Probe, region: String?): AccessResult {
        // The first pair whose probe has the same service supplies the address template.
        val url = AzureProbes.getProbePairs().firstOrNull { it.first.service == probe.service }?.second
            ?: return AccessResult("failed", "No probe for ${probe.service}")
        return try {
            // The template's {s} takes the subscription id; a CallFailure becomes a "failed"
            // result instead of escaping.
            AccessClassifier.classify(restClient.get(url.replace("{s}", subscriptionId), token))
        } catch (e: CallFailure) {
            // A CallFailure without a message gives a failed result with no detail.
            AccessResult("failed", e.message)
        }
    }

    override fun listResources(
        probe: Probe,
        region: String?,
        onOperation: (String) -> Unit,
    ): List<CloudResourceResponse> {
        // Same probe table as checkAccess, but a missing entry throws 400 here.
        val url = AzureProbes.getProbePairs().firstOrNull { it.first.service == probe.service }?.second
            ?: throw CallFailure(400, "No inventory for ${probe.service}.")
        // Every call of onPage reports probe.operation, and a refused page is turned into a
        // CallFailure through refused.
        return ResourcePager.fetchAllPages(
            client = restClient,
            firstUrl = url.replace("{s}", subscriptionId),
            token = token,
            defaultRegion = region,
            kind = probe.label,
            onPage = { _ -> onOperation(probe.operation) },
            onError = ::refused,
        )
    }

    /**
     * Built once per session and handed out by every metricsOperation call.
     */
    private val metricsSource = AzureMetricsSource()

    override fun metricsOperation(): MetricsOperation = metricsSource

    /**
     * Inner, so each query uses this session's client, subscription and lazily fetched token.
     */
    inner class AzureMetricsSource : MetricsOperation {
        override fun getOperation(): String = "GET Microsoft.Insights/metrics"

        /**
         * A new fetcher is built per query. The token is passed as a lambda, so building the
         * fetcher does not force the fetch; it happens only when the fetcher reads it.
         */
        override fun queryMetrics(
            query: MetricsQuery,
            onOperation: (String) -> Unit,
        ): MetricsResult = AzureMetricsFetcher(restClient, { token }, subscriptionId, ::refused)
            .queryMetrics(query, onOperation)
    }

    /**
     * A ReadOperation built from readArm once and returned by every readOperation call.
     */
    private val readSource = ReadOperation { readArm(it) }

    /**
     * Reads an Azure Resource Manager address.
     *
     * A bare /subscriptions/ path gets the management address. Only
     * management.azure.com is read, an address without its api-version is
     * refused before it reaches the wire, and a next page must be a
     * management.azure.com address as well.
     */
    override fun readOperation(): ReadOperation = readSource

    private fun readArm(call: ReadCall): ReadResult {
        // Whitespace around a given path is trimmed, and a null path is refused with an example
        // address.
        val raw = call.path?.trim()
            ?: throw CallFailure(
                400,
                "Give the ARM address to GET: /subscriptions/$subscriptionId" +
                    "/providers/Microsoft.Sql/servers?api-version=2021-11-01",
            )
        val base = "https://management.azure.com"
        // A leading slash marks a bare path, which gets the management address prepended.
        val url = if (raw.startsWith("/")) base + raw else raw
        // The trailing slash also rejects hosts that merely begin with management.azure.com.
        if (!url.startsWith("$base/")) {
            throw CallFailure(403, "Only Azure Resource Manager ($base) is read.")
        }
        // Only the presence of the text is checked, anywhere in the address; its value is not.
        if (!url.contains("api-version=")) {
            throw CallFailure(400, "An ARM address needs its api-version: ?api-version=2021-04-01")
        }
        // Without a next page the first address is read; either way only management addresses are
        // fetched.
        val next = call.next ?: url
        if (!next.startsWith("$base/")) {
            throw CallFailure(403, "A next page is an Azure Resource Manager address (its nextLink); this is not one.")
        }
        // The label names the first address's path even when a later page is read.
        return ResourcePager.readPage(restClient, next, token, "GET ${URI.create(url).rawPath}", ::refused)
    }

    /**
     * Maps a classified refusal onto a status: not-enabled to 409, denied to 403, anything else to
     * 502. Without a detail, the message falls back to the HTTP status, e.g. HTTP 500.
     */
    private fun refused(answer: RestAnswer): CallFailure {
        val refusal = AccessClassifier.classify(answer)
        val status = when (refusal.state) {
            "not-enabled" -> 409
            "denied" -> 403
            else -> 502
        }
        return CallFailure(status, refusal.detail ?: "HTTP ${answer.status}")
    }

    /**
     * Decodes only the middle segment of the token as JSON; the header and the signature segment
     * are not read.
     */
    private fun decodeJwt(jwt: String): JsonNode? = runCatching {
        val segments = jwt.split(".")
        // Any shape other than header.payload.signature, or any decode or parse error, yields
        // null.
        if (segments.size != 3) return null
        val payload = segments[1]
        // Base64url omits padding, so a 10-character payload is padded to 12 with two '='.
        val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
        // The URL decoder expects '-' and '_' where standard Base64 uses '+' and '/'.
        val decoded = Base64.getUrlDecoder().decode(padded)
        // The payload bytes are read as UTF-8 text and parsed into a tree whose claim fields
        // resolveIdentity reads by name.
        Json.mapper.readTree(String(decoded, Charsets.UTF_8))
    }.getOrNull()
}

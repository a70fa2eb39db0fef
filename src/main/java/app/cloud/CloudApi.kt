package app.cloud

import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.request.cloud.CloudSignInRequest
import com.altatix.client.request.cloud.TerraformStateRequest
import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.client.response.cloud.CloudBreakdownResponse
import com.altatix.client.response.cloud.CloudBrowseResponse
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.client.response.cloud.CloudDiscoveryResponse
import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.cloud.CloudMetricsResponse
import com.altatix.client.response.cloud.CloudReadResponse
import com.altatix.client.response.cloud.CloudSignInResponse
import com.altatix.client.response.cloud.TerraformStateResponse
import com.altatix.cloud.provider.capability.SecretStore
import com.altatix.cloud.usage.Bill
import com.altatix.cloud.usage.HourlySeries
import com.altatix.cloud.usage.PriceAsk
import com.altatix.cloud.usage.TaggedResource
import com.altatix.secrets.SecretListing
import com.altatix.secrets.SecretRef
import com.altatix.secrets.SecretScanStep

/** Cloud operations: discovery, connections, browse, read, Terraform state, usage and secrets. */
interface CloudApi {
    /**
     * Overrides keep the false default for refresh and cannot declare their own, because Kotlin
     * forbids default values on overriding functions. So a bare discover() never asks for a
     * refresh, whichever implementation answers.
     */
    suspend fun discover(refresh: Boolean = false): CloudDiscoveryResponse

    suspend fun listConnections(): List<CloudConnectionResponse>

    suspend fun connect(request: CloudConnectRequest): CloudConnectionResponse

    /**
     * The return type is not nullable, so an implementation cannot answer an unknown id with null.
     * It has to throw or return some connection.
     */
    suspend fun getConnection(id: String): CloudConnectionResponse

    suspend fun listConnectionsFor(service: String): List<CloudConnectionResponse>

    suspend fun signIn(request: CloudSignInRequest): CloudSignInResponse

    /** A service's resources; [includeAll] defaults to true. */
    suspend fun inventory(service: String, region: String? = null, filter: String? = null, includeAll: Boolean = true): List<CloudInventoryResponse>

    suspend fun browse(request: CloudBrowseRequest): CloudBrowseResponse

    suspend fun read(request: CloudReadRequest): CloudReadResponse

    suspend fun terraformState(request: TerraformStateRequest): TerraformStateResponse

    suspend fun metrics(request: CloudMetricsRequest): CloudMetricsResponse

    suspend fun logs(request: CloudLogsRequest): CloudLogsResponse

    suspend fun breakdown(request: CloudBreakdownRequest): CloudBreakdownResponse

    /**
     * This and the members above have no body, so every implementation must supply them. The
     * members below have bodies: they throw ApiStatusException with 501, or return an empty list
     * or listing, until an implementation overrides them. Callers can tell that case apart from a
     * real failure by checking statusCode == 501.
     */
    suspend fun listActivity(limit: Int): List<CloudActivityResponse>

    /** Tagged resources of [kind]; this build answers with a 501. */
    suspend fun listTags(service: String, kind: String): List<TaggedResource> = throw ApiStatusException(501, "This build does not read tags.")

    /** Prices for [items]; this build answers with a 501. */
    suspend fun prices(service: String, items: Collection<PriceAsk>): Map<PriceAsk, Double> = throw ApiStatusException(501, "This build does not read prices.")

    /** Measured usage for [signals] over [hours]; this build answers with a 501. */
    suspend fun pullUsage(
        service: String,
        account: String?,
        signals: List<String>,
        kinds: Set<String>,
        hours: Int,
    ): List<HourlySeries> = throw ApiStatusException(501, "This build does not pull usage.")

    /** The bill for [month]; this build answers with a 501. */
    suspend fun bill(service: String, month: Int): Bill =
        throw ApiStatusException(501, "This build does not pull bills.")

    /** AWS X-Ray traces for [service]; this build answers with a 501. */
    suspend fun xRayTraces(service: String): XRayTraces =
        throw ApiStatusException(501, "This build does not read AWS X-Ray.")

    /** Where secrets can be read from; empty by default. */
    fun secretStores(): List<SecretStore> = emptyList()

    /**
     * Secrets [service] stores; [onStep] reports each scan step. This build lists none
     * and says so in the listing.
     */
    suspend fun secrets(service: String, account: String?, onStep: (SecretScanStep) -> Unit = {}): SecretListing =
        SecretListing(emptyList(), listOf("This build does not list cloud secrets."))

    /** The clear text of the secret at [ref]; this build answers with a 501. */
    suspend fun readSecret(service: String, ref: SecretRef): String =
        throw ApiStatusException(501, "This build does not read cloud secrets.")
}

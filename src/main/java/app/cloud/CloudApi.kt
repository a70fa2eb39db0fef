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
     * Runs the access check of connection [id], stores what it found, and answers the connection
     * with it. The return type is not nullable, so an implementation cannot answer an unknown id with null.
     * It has to throw or return some connection.
     */
    suspend fun getConnection(id: String): CloudConnectionResponse

    /** Removes connection [id] and its keys; answers the connections that remain. */
    suspend fun removeConnection(id: String): List<CloudConnectionResponse>

    suspend fun signIn(request: CloudSignInRequest): CloudSignInResponse

    /**
     * The resources [connection] can read, per service and region: one [service] or all, one
     * [region] or all of the connection's. [pull] reads afresh instead of from the cache.
     */
    suspend fun listInventory(connection: String, service: String? = null, region: String? = null, pull: Boolean = false): List<CloudInventoryResponse>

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

    /** The tagged resources of [connection] in [region]; this build answers with a 501. */
    suspend fun listTags(connection: String, region: String): List<TaggedResource> = throw ApiStatusException(501, "This build does not read tags.")

    /** Prices for [items], read through [connection]; this build answers with a 501. */
    suspend fun prices(connection: String, items: Collection<PriceAsk>): Map<PriceAsk, Double> = throw ApiStatusException(501, "This build does not read prices.")

    /** Hourly usage of [signals] for the resources [ids] over the last [days]; this build answers with a 501. */
    suspend fun pullUsage(
        connection: String,
        region: String,
        signals: List<String>,
        ids: Set<String>,
        days: Int,
    ): List<HourlySeries> = throw ApiStatusException(501, "This build does not pull usage.")

    /** The bill of the last [days]; this build answers with a 501. */
    suspend fun bill(connection: String, days: Int): Bill =
        throw ApiStatusException(501, "This build does not pull bills.")

    /** AWS X-Ray traces through [connection]; this build answers with a 501. */
    suspend fun xRayTraces(connection: String): XRayTraceSession =
        throw ApiStatusException(501, "This build does not read AWS X-Ray.")

    /** Where secrets can be read from; empty by default. */
    fun secretStores(): List<SecretStore> = emptyList()

    /**
     * The secret names in store [storeId] whose name holds [filter]; [onStep] reports each scan
     * step. This build lists none and says so in the listing.
     */
    suspend fun scanSecrets(storeId: String, filter: String?, onStep: (SecretScanStep) -> Unit = {}): SecretListing =
        SecretListing(emptyList(), listOf("This build does not list cloud secrets."))

    /** The clear text of the secret at [ref] in store [storeId]; this build answers with a 501. */
    suspend fun readSecret(storeId: String, ref: SecretRef): String =
        throw ApiStatusException(501, "This build does not read cloud secrets.")
}

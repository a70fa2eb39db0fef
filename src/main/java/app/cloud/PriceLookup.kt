/*
 * Looks up the cheapest hourly on-demand USD price for each PriceAsk in the AWS price list. For
 * each ask, fetchPrices builds a GetProducts request from serviceCode and buildFilters and walks
 * every page. It parses each priceList string as JSON and keeps the lowest price that
 * parseOnDemandPrice finds. Asks with no usable price are left out of the result map.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.cloud.usage.PriceAsk
import software.amazon.awssdk.services.pricing.PricingClient
import software.amazon.awssdk.services.pricing.model.Filter
import software.amazon.awssdk.services.pricing.model.FilterType
import software.amazon.awssdk.services.pricing.model.GetProductsRequest
import software.amazon.awssdk.services.pricing.model.GetProductsResponse
import tools.jackson.databind.JsonNode

/**
 * Reads hourly on-demand prices from the AWS price list (the `pricing` service).
 */
object PriceLookup {

    /**
     * onCall runs once per ask, before its paginator is made, so it counts asks, not pages.
     * Duplicate asks collapse into one map key.
     */
    fun fetchPrices(
        client: PricingClient,
        asks: Collection<PriceAsk>,
        onCall: (String) -> Unit,
    ): Map<PriceAsk, Double> =
        asks.mapNotNull { ask ->
            onCall("pricing:GetProducts")
            val response = client.getProductsPaginator { configureRequest(ask, it) }
            val documents = response.flatMap(GetProductsResponse::priceList)
            val prices = documents.mapNotNull {
                parseOnDemandPrice(Json.mapper.readTree(it))
            }
            prices.minOrNull()?.let { ask to it }
        }.toMap()

    /**
     * Any service other than rds and elasticache is priced as EC2.
     */
    private fun serviceCode(ask: PriceAsk) = when (ask.service) {
        "rds" -> "AmazonRDS"
        "elasticache" -> "AmazonElastiCache"
        else -> "AmazonEC2"
    }

    /**
     * Every filter is an exact TERM_MATCH. An RDS ask adds a Single-AZ or Multi-AZ deployment
     * option unless its engine starts with Aurora. A null engine for RDS or ElastiCache filters on
     * an empty string. EC2 asks are pinned to shared Linux with no preinstalled software.
     */
    private fun buildFilters(ask: PriceAsk): List<Filter> {
        val base = listOf("instanceType" to ask.size, "regionCode" to ask.region)
        val extra = when (ask.service) {
            "rds" -> listOf("databaseEngine" to (ask.engine ?: ""))
                .plus(
                    if (ask.engine?.startsWith("Aurora") == true) emptyList()
                    else listOf("deploymentOption" to if (ask.multiAz) "Multi-AZ" else "Single-AZ"),
                )
            "elasticache" -> listOf("cacheEngine" to (ask.engine ?: ""))
            else -> listOf(
                "operatingSystem" to "Linux",
                "tenancy" to "Shared",
                "preInstalledSw" to "NA",
                "capacitystatus" to "Used",
            )
        }
        return (base + extra).map { (field, value) ->
            Filter.builder().type(FilterType.TERM_MATCH).field(field).value(value).build()
        }
    }

    /** The cheapest hourly USD price in one priceList document. */
    fun parseOnDemandPrice(node: JsonNode): Double? =
        node.path("terms").path("OnDemand").values()
            .flatMap { it.path("priceDimensions").values() }
            .filter { it.path("unit").asString("").startsWith("Hr") }
            .mapNotNull { it.path("pricePerUnit").path("USD").asString("").toDoubleOrNull() }
            .filter { it > 0.0 }
            .minOrNull()

    private fun configureRequest(ask: PriceAsk, builder: GetProductsRequest.Builder) {
        builder.serviceCode(serviceCode(ask)).filters(buildFilters(ask)).formatVersion("aws_v1")
    }
}

package app.cloud

import com.altatix.cloud.usage.PriceAsk
import software.amazon.awssdk.services.pricing.PricingClient

class PriceSource(private val clients: AwsClientCache) : PriceOperation {

    override fun getOperation(): String = "pricing:GetProducts"

    /**
     * Price lookups always use a client in this region, whatever region the account's resources
     * are in.
     */
    private val pricingRegion: String = "us-east-1"

    /** PriceLookup reads the USD price of each product, so every price is in US dollars. */
    override fun currencyCode(): String = "USD"

    /**
     * AWS errors from the lookup are rethrown through AwsErrorMapper, as in the other sources.
     */
    override fun priceItems(
        items: Collection<PriceAsk>,
        report: (String) -> Unit,
    ): Map<PriceAsk, Double> =
        AwsErrorMapper.runOrRethrow { PriceLookup.fetchPrices(clients.getOrCreateClient(
            "pricing", pricingRegion, PricingClient::builder,
        ), items, report) }
}

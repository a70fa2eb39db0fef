package app.cloud

import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.usage.HourlySeries
import com.altatix.cloud.usage.TaggedResource
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.resourcegroupstaggingapi.ResourceGroupsTaggingApiClient
import java.time.Instant

/** SeriesOperation backed by CloudWatch metrics via the AWS SDK. */
class CloudWatchUsageSource(
    private val clientFactory: AwsClientCache,
) : SeriesOperation {
    private val metricDataAction = "cloudwatch:GetMetricData"
    private val taggingAction = "tag:GetResources"

    /**
     * buildSeriesOperation returns the same action name the fetcher passes to onCall for each GetMetricData
     * page.
     */
    override fun buildSeriesOperation(): String = metricDataAction
    override fun listTaggedResourcesOperation(): String = taggingAction

    /**
     * Client creation also runs inside AwsErrorMapper.runOrRethrow, as does the 400 for a signal that is
     * not from CloudWatch.
     */
    override fun buildSeries(
        signals: List<Signal>,
        filters: Set<String>,
        region: String,
        start: Instant,
        end: Instant,
        onCall: (String) -> Unit,
    ): List<HourlySeries> =
        AwsErrorMapper.runOrRethrow { fetchMetricSeries(region, signals, filters, start, end, onCall) }

    override fun listTaggedResources(
        region: String,
        onCall: (String) -> Unit,
    ): List<TaggedResource> = AwsErrorMapper.runOrRethrow { fetchTaggedResources(region, onCall) }

    private fun fetchMetricSeries(
        region: String,
        signals: List<Signal>,
        filters: Set<String>,
        start: Instant,
        end: Instant,
        onCall: (String) -> Unit,
    ): List<HourlySeries> {
        // The "cloudwatch" and "tagging" keys keep the two services' clients separate for the same
        // region.
        val client = clientFactory.getOrCreateClient("cloudwatch", region) {
            CloudWatchClient.builder()
        }
        return CloudWatchSeriesFetcher.fetchSeries(client, region, signals, filters, start, end, onCall)
    }

    private fun fetchTaggedResources(
        region: String,
        onCall: (String) -> Unit,
    ): List<TaggedResource> {
        val client = clientFactory.getOrCreateClient("tagging", region) {
            ResourceGroupsTaggingApiClient.builder()
        }
        return TaggedResourceFinder.findTaggedResources(client, region, onCall)
    }
}

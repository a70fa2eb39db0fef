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
        account: String,
        start: Instant,
        end: Instant,
        onCall: (String) -> Unit,
    ): List<HourlySeries> =
        AwsErrorMapper.runOrRethrow { fetchMetricSeries(account, signals, filters, start, end, onCall) }

    override fun listTaggedResources(
        account: String,
        onCall: (String) -> Unit,
    ): List<TaggedResource> = AwsErrorMapper.runOrRethrow { fetchTaggedResources(account, onCall) }

    private fun fetchMetricSeries(
        account: String,
        signals: List<Signal>,
        filters: Set<String>,
        start: Instant,
        end: Instant,
        onCall: (String) -> Unit,
    ): List<HourlySeries> {
        // The "cloudwatch" and "tagging" keys keep the two services' clients separate for the same
        // account.
        val client = clientFactory.getOrCreateClient("cloudwatch", account) {
            CloudWatchClient.builder()
        }
        return CloudWatchSeriesFetcher.fetchSeries(client, account, signals, filters, start, end, onCall)
    }

    private fun fetchTaggedResources(
        account: String,
        onCall: (String) -> Unit,
    ): List<TaggedResource> {
        val client = clientFactory.getOrCreateClient("tagging", account) {
            ResourceGroupsTaggingApiClient.builder()
        }
        return TaggedResourceFinder.findTaggedResources(client, account, onCall)
    }
}

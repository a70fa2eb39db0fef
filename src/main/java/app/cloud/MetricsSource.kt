/*
 * Serves MetricsOperation by handing CloudWatchMetrics a function from region to cached
 * "cloudwatch" client, so the region comes from the query's handling instead of from this class.
 * Calls are wrapped in AwsErrorMapper.runOrRethrow.
 */
package app.cloud

import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient

class MetricsSource(private val clients: AwsClientCache) : MetricsOperation {

    override fun getOperation(): String = "cloudwatch:GetMetricData"

    override fun queryMetrics(query: MetricsQuery, report: (String) -> Unit): MetricsResult =
        AwsErrorMapper.runOrRethrow {
            CloudWatchMetrics.queryMetrics({ region ->
                clients.getOrCreateClient("cloudwatch", region, CloudWatchClient::builder)
            }, query, report)
        }
}

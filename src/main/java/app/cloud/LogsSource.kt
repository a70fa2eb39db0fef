/*
 * Serves LogsOperation by running LogsReader with the cached "logs" client for the region fixed at
 * construction. Every query is wrapped in AwsErrorMapper.runOrRethrow.
 */
package app.cloud

import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient

class LogsSource(private val clients: AwsClientCache, private val region: String) : LogsOperation {

    override fun getOperation(): String = "logs:FilterLogEvents"

    /**
     * A cached client for "logs" in this region is used.
     */
    override fun queryLogs(query: LogsQuery, report: (String) -> Unit): LogsResult =
        AwsErrorMapper.runOrRethrow { LogsReader.query(clients.getOrCreateClient(
            "logs", region, CloudWatchLogsClient::builder,
        ), query, report) }
}

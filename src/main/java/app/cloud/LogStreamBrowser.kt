package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.cloudwatchlogs.model.OrderBy
import java.time.Instant

/**
 * Drill-down into a log group's streams: one level in the provider-neutral tree,
 * one page per call.
 */
internal object LogStreamBrowser {

    /**
     * Returns one page of up to 50 streams and passes the service's token back, which is null on
     * the last page. An id without ":log-group:" passes through substringAfter whole, so a bare
     * group name also works.
     */
    fun browse(
        client: CloudWatchLogsClient,
        call: BrowseCall,
        report: (String) -> Unit
    ): BrowseResult {
        // Prefer call.name (the group name); fall back to deriving it from the ARN id
        // ("...:log-group:NAME:*") so we still work when a caller only passes an id.
        val groupName = call.name
            ?: call.id.substringAfter(":log-group:").removeSuffix(":*")

        // Reported before the request, so a failed call is still counted.
        report("logs:DescribeLogStreams")
        val response = client.describeLogStreams {
            it.logGroupName(groupName)
                .orderBy(OrderBy.LAST_EVENT_TIME)
                .descending(true) // most recently active streams first
                .limit(50)
            call.next?.let { token -> it.nextToken(token) }
        }

        val streams = response.logStreams().map { stream ->
            val id = stream.arn() ?: stream.logStreamName()
            CloudResourceResponse(
                id = id,
                name = stream.logStreamName(),
                kind = "log stream",
                region = call.region,
                state = null,
                details = ResourceFormatter.toNonBlankMap(
                    "lastEvent" to stream.lastEventTimestamp()?.let(Instant::ofEpochMilli),
                    "firstEvent" to stream.firstEventTimestamp()?.let(Instant::ofEpochMilli)
                )
            )
        }

        return BrowseResult(entries = streams, next = response.nextToken())
    }
}

/*
 * Describes one SQS queue, identified by its URL, for a browse call. It reads all queue
 * attributes, formats a readable subset, then resolves the related queues. The redrive policy
 * gives the dead-letter target, which is looked up by name and owner account. A paginated listing
 * gives the queues that send their failures here. Both become related resources in the result,
 * with the target first. Each AWS action is logged by name before its request.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.QueueAttributeName
import java.time.Instant

object SqsBrowser {
    fun browse(sqs: SqsClient, call: BrowseCall, log: (String) -> Unit): BrowseResult {
        val queueUrl = call.id
        log("sqs:GetQueueAttributes")
        val attributes = sqs.getQueueAttributes {
            it.queueUrl(queueUrl).attributeNames(QueueAttributeName.ALL)
        }.attributesAsStrings()

        // The dead-letter ARN is taken from the RedrivePolicy JSON text by regex; a missing policy
        // or a failed match gives null.
        val deadLetterQueue = attributes["RedrivePolicy"]?.let { policy ->
            deadLetterTargetPattern.find(policy)?.groupValues?.get(1)
        }

        // Retention integer-divides seconds by 86400, so 345600 becomes "4 days" and anything
        // under a day shows "0 days". A delay of "0" is dropped.
        val attrs = ResourceFormatter.toNonBlankMap(
            "messages" to attributes["ApproximateNumberOfMessages"],
            "inFlight" to attributes["ApproximateNumberOfMessagesNotVisible"],
            "delayed" to attributes["ApproximateNumberOfMessagesDelayed"],
            "visibilityTimeout" to attributes["VisibilityTimeout"]?.let { "$it s" },
            "retention" to attributes["MessageRetentionPeriod"]?.toLongOrNull()?.let { "${it / 86400} days" },
            "delay" to attributes["DelaySeconds"]?.takeIf { it != "0" }?.let { "$it s" },
            "longPolling" to attributes["ReceiveMessageWaitTimeSeconds"]?.let { "$it s" },
            "deadLetterQueue" to deadLetterQueue?.substringAfterLast(':'),
            "maxReceives" to maxReceiveCountPattern.find(attributes["RedrivePolicy"].orEmpty())?.groupValues?.get(1),
            "fifo" to attributes["FifoQueue"],
            "encryption" to when {
                // A KMS key takes precedence over SQS-managed encryption when both are reported.
                attributes["KmsMasterKeyId"] != null -> "KMS"
                attributes["SqsManagedSseEnabled"] == "true" -> "SQS managed"
                else -> null
            },
            "created" to attributes["CreatedTimestamp"]?.toLongOrNull()?.let { Instant.ofEpochSecond(it) },
        )

        val region = call.region
        val deadLetterTarget = deadLetterQueue?.let { arn ->
            log("sqs:GetQueueUrl")
            // A failed lookup, including a malformed ARN, is swallowed, so the dead-letter queue
            // is omitted instead of failing the browse.
            val dlqUrl = runCatching {
                sqs.getQueueUrl {
                    // Colon-split ARN fields: arn:aws:sqs:us-east-1:123456789012:dlq gives owner
                    // account 123456789012 at index 4 and queue name dlq.
                    it.queueName(arn.substringAfterLast(':')).queueOwnerAWSAccountId(arn.split(':')[4])
                }.queueUrl()
            }.getOrNull()
            dlqUrl?.let {
                CloudResourceResponse(
                    it,
                    arn.substringAfterLast(':'),
                    "queue",
                    region,
                    null,
                    ResourceFormatter.toNonBlankMap("role" to "its dead-letter queue"),
                )
            }
        }

        val sources = buildList {
            // The log call sits inside the page loop, so it runs once per page fetched.
            sqs.listDeadLetterSourceQueuesPaginator { it.queueUrl(queueUrl) }.forEach { page ->
                log("sqs:ListDeadLetterSourceQueues")
                for (sourceUrl in page.queueUrls()) {
                    add(
                        CloudResourceResponse(
                            sourceUrl,
                            sourceUrl.substringAfterLast('/'),
                            "queue",
                            region,
                            null,
                            ResourceFormatter.toNonBlankMap("role" to "sends its failures here"),
                        )
                    )
                }
            }
        }

        // The dead-letter target, if found, precedes the source queues.
        return BrowseResult(attrs, listOfNotNull(deadLetterTarget) + sources)
    }

    private val deadLetterTargetPattern = Regex("\"deadLetterTargetArn\"\\s*:\\s*\"([^\"]+)\"")
    /**
     * maxReceiveCount is matched whether it appears as a quoted string or a bare number.
     */
    private val maxReceiveCountPattern = Regex("\"maxReceiveCount\"\\s*:\\s*\"?(\\d+)")
}

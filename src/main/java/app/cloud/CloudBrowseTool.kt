/*
 * Opens one cloud resource for the agent. execute resolves the connection, sends the input's
 * fields to cloud.browse as a CloudBrowseRequest, and renders the response as text. That text has
 * a header naming the resource and the calls it was read with, its details, a count of entries by
 * kind, and one page of at most PAGE_SIZE entries chosen by the page argument. A continuation
 * token and an optional note come last. An ApiStatusException is rethrown as a ToolException, with
 * a sign-in hint on status 401.
 */
package app.cloud

import com.altatix.client.request.cloud.CloudBrowseRequest

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * The agent's access to one resource the Explorer opens: a bucket's settings, folder or object list, a
 * cluster's services, a service's tasks with why one stopped, the events that explain it.
 *
 * Read-only.
 */
class CloudBrowseTool(
    private val cloud: CloudApi,
) : AgentTool {
    override val name = "cloud_browse"
    override val readOnly = true
    override val title = "Opening a cloud resource"
    override val description =
        "Open one AWS resource to what is inside it, as the Explorer does: an S3 bucket's settings (region, versioning, " +
            "encryption, public access) and its folders and objects (path, a prefix, opens a folder); an ECS cluster's " +
            "services, or a service's tasks (running and recently stopped, with why) and events; an EKS cluster's node " +
            "groups and add-ons; an RDS instance or cluster's settings, snapshots and last week's events; an ElastiCache " +
            "cluster's nodes or a replication group's members; an SQS queue's message counts and dead-letter queue; a load " +
            "balancer's target groups and their targets' health; a VPC's subnets, NAT gateways and security groups; an EC2 " +
            "instance's status checks and volumes; a Lambda function's triggers; a DynamoDB table's keys, size, backups and " +
            "indexes; a log group's streams; a hosted zone's records; an ECR repository's images. Give the resource as " +
            "cloud_inventory listed it (marked [opens]). Objects are described, never read; secrets are never shown."
    /**
     * service, kind and id are required. page slices the entries already returned by one call,
     * while next is sent to the cloud to fetch further entries.
     */
    override val schema =
        JsonObjectSchema
            .builder()
            .addStringProperty("connection", "The connection's id; leave out when there is only one.")
            .addStringProperty(
                "service",
                "The service's id: s3, ecs, eks, rds, elasticache, sqs, elb, ec2, lambda, dynamodb, logs, route53, ecr.",
            ).addStringProperty(
                "kind",
                "The resource's kind as listed: bucket, folder, ECS cluster, ECS service, EKS cluster, DB instance, queue, load balancer…",
            ).addStringProperty("id", "The resource's id as listed (an ARN, a queue URL, s3://bucket/prefix/ for a folder).")
            .addStringProperty("name", "Its name as listed.")
            .addStringProperty("region", "Its region; leave out for the connection's first.")
            .addStringProperty(
                "parent",
                "What it was opened from, when listed inside another (an ECS service's cluster ARN).",
            ).addStringProperty("path", "S3: the prefix to list, ending in /.")
            .addStringProperty("next", "The next page's token, as the last answer gave it.")
            .addIntegerProperty("page", "Which page of 200 entries of this answer, from 1.")
            .required("service", "kind", "id")
            .build()

    override suspend fun execute(
        input: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        // The connection is resolved before the try, so an ApiStatusException thrown here is not
        // turned into a ToolException by the catch below.
        val connectionId = ToolRegistry.resolveConnection(cloud, input)
        return try {
            // The three required fields fall back to an empty string when absent, while the
            // optional ones are passed as null.
            val response =
                cloud.browse(
                    CloudBrowseRequest(
                        connection = connectionId,
                        service = input.stringArg("service").orEmpty(),
                        kind = input.stringArg("kind").orEmpty(),
                        id = input.stringArg("id").orEmpty(),
                        name = input.stringArg("name"),
                        region = input.stringArg("region"),
                        parent = input.stringArg("parent"),
                        path = input.stringArg("path"),
                        next = input.stringArg("next"),
                    )
                )
            // last is the page count, rounded up and at least 1. For example, 450 entries give
            // (450 + 199) / 200 = 3 pages, and no entries give 1.
            val last = maxOf(1, (response.entries.size + PAGE_SIZE - 1) / PAGE_SIZE)
            // An absent page means 1, and an out-of-range page is clamped. Page 5 of 3 shows page
            // 3, and page 0 shows page 1.
            val index = (input.intArg("page") ?: 1).coerceIn(1, last)
            val output =
                buildString {
                    // Path and region appear in the header only when the response has them; the
                    // calls read are joined with commas.
                    appendLine(
                        (
                            "${response.kind} `${response.name}`" +
                                (response.path?.let { " at $it" } ?: "") +
                                (response.region?.let { " in $it" } ?: "") +
                                ", read with ${response.calls.joinToString()}:"
                        ),
                    )
                    response.details.forEach { (key, value) -> appendLine("- $key: $value") }

                    // With no entries, no count line or page note is written, but next and note
                    // below are still appended.
                    if (response.entries.isEmpty()) {
                        appendLine("")
                        appendLine("Nothing inside.")
                    } else {
                        val entries = response.entries
                        appendLine(
                            "",
                        )
                        // Entries are counted per kind, adding an s unless the count is 1. For
                        // example, three entries of kind task and one of kind service read "3
                        // tasks, 1 service". The page note appears only when there is more than
                        // one page.
                        appendLine(
                            "Inside: ${
                                entries.groupingBy { it.kind }.eachCount().entries.joinToString {
                                    "${it.value} ${it.key}" + if (it.value == 1) "" else "s"
                                }
                            }" +
                                (if (last >
                                    1
                                ) {
                                    ", page $index of $last (ask for another with page)"
                                } else {
                                    ""
                                }) + ":",
                        )
                        // Page index skips (index - 1) * 200 entries, so page 2 shows entries 201
                        // to 400.
                        entries.drop((index - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { entry ->
                            append("- ${entry.kind} `${entry.name}`")
                            entry.state?.let { append(" ($it)") }
                            // Only entries marked as opening show their id, which the agent can
                            // pass back as id to open them in another call.
                            if (entry.opens) append(" [opens: id `${entry.id}`]")

                            // An entry's details follow on the same line as key and value pairs
                            // separated by commas; entries without details end after the name,
                            // state or id.
                            if (entry.details.isNotEmpty()) {
                                append(": ")
                                append(
                                    entry.details.entries.joinToString {
                                        "${it.key} ${it.value}"
                                    },
                                )
                            }
                            appendLine()
                        }
                    }
                    // The token is quoted so the agent can pass it back unchanged as next. It uses
                    // append, so the note, if any, starts after a single line break.
                    response.next?.let {
                        appendLine("")
                        append("More past these: call again with next = \"$it\".")
                    }
                    response.note?.let {
                        appendLine("")
                        append(it)
                    }
                }
            ToolOutcome(
                output,
                summary = "${response.entries.size} entries",
            )
        } catch (e: ApiStatusException) {
            // Only status 401 gets a hint, proposing the sign-in card. Every other status passes
            // on the message with no hint.
            throw ToolException(e.message, if (e.statusCode == 401) "the sign-in needs renewing: propose show_cloud_sign_in." else null)
        }
    }

    /**
     * PAGE_SIZE must agree with the 200 entries per page stated in the schema's description of
     * page.
     */
    private companion object {
        /** Entries shown on one page of an answer. */
        const val PAGE_SIZE = 200
    }
}

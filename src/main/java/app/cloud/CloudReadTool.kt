/*
 * Turns the agent's JSON arguments into one CloudReadRequest, sends it through the CloudApi client
 * and renders the reply as text. The connection is resolved first through
 * ToolRegistry.resolveConnection, so with no connection argument and zero or several connections
 * the call fails before any read. Status failures become a ToolException with a hint for 401 and
 * 403. An answer whose JSON exceeds MAX_READ is dropped whole, not cut. The text names the
 * operation and region and adds a paging token and hidden field names only when the reply has
 * them.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudReadRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads from a connected cloud (AWS, Google Cloud, Azure): one read-only operation per call, for what the inventory does not cover.
 */
class CloudReadTool(private val client: CloudApi) : AgentTool {
    override val name = "cloud_read"

    override val readOnly = true
    override val title = "Reading from the cloud"
    override val description =
        "Call one read-only operation with a connection, for what cloud_inventory does not cover. AWS: an SDK" +
            " operation as the API names it (service rds, operation DescribeDBSnapshots, DescribeDBParameters," +
            " DescribeEvents, DescribeDBLogFiles; ec2 DescribeSecurityGroups; sqs GetQueueAttributes…) with its" +
            " parameters by their API names; only Describe*, List* and Get* run, and operations that return" +
            " secrets are refused. Google Cloud or Azure: path, the REST address to GET. One page; pass next" +
            " for the following one. Fields that can hold a secret come back hidden."
    /**
     * No property is marked required, so every argument may be absent and reaches the request as
     * null through stringArg.
     */
    override val schema =
        JsonObjectSchema
            .builder()
            .addStringProperty("connection", "The connection's id; leave out when there is only one.")
            .addStringProperty(
                "service",
                "AWS: rds, ec2, lambda, ecs, eks, s3, dynamodb, elasticache, sqs, sns, cloudwatch, logs," +
                    " elb, route53, ecr, iam, kms… (the ids cloud_inventory takes).",
            ).addStringProperty(
                "operation",
                "AWS: the operation, PascalCase as the API names it: DescribeDBInstances.",
            ).addProperty(
                "params",
                JsonObjectSchema
                    .builder()
                    .description(
                        "AWS: the operation's parameters by their API names:" +
                            " {\"DBInstanceIdentifier\": \"orders-db\"}.",
                    ).build(),
            ).addStringProperty(
                "path",
                "Google Cloud or Azure: the REST address to GET.",
            ).addStringProperty("region", "The region; leave out for the connection's first.")
            .addStringProperty("next", "The next page's token, as the last answer gave it.")
            .build()

    override suspend fun execute(
        arguments: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        val connection = ToolRegistry.resolveConnection(client, arguments)
        // Only a JSON object counts as params; an array, a string or an absent value becomes an
        // empty map and is sent as no parameters rather than rejected.
        val params =
            arguments
                .get("params")
                ?.takeIf { it.isObject }
                ?.let { Json.mapper.convertValue(it, Map::class.java) as Map<String, Any?> }
                .orEmpty()
        val read =
            try {
                // All arguments pass through as given; whether service and operation or path
                // applies is left to the client.
                client.read(
                    CloudReadRequest(
                        connection = connection,
                        region = arguments.stringArg("region"),
                        service = arguments.stringArg("service"),
                        operation = arguments.stringArg("operation"),
                        params = params,
                        next = arguments.stringArg("next"),
                        path = arguments.stringArg("path"),
                    ),
                )
            } catch (e: ApiStatusException) {
                // A 403 becomes a ToolException with the client's message plus advice to pick a
                // Describe, List or Get operation; any status other than 401 or 403 keeps the
                // message with no hint.
                val hint =
                    when (e.statusCode) {
                        401 -> "the sign-in needs renewing: propose show_cloud_sign_in."
                        403 -> "only reads run; choose a Describe, List or Get operation that does not return a secret."
                        else -> null
                    }
                throw ToolException(e.message, hint)
            }
        val result = Json.write(read.result)
        // The limit applies to the serialized JSON's character count after the whole answer has
        // arrived. For example, a 150,000-character answer throws, returns none of it, and points
        // the agent to MaxRecords, Filters or a single identifier.
        if (result.length > MAX_READ) {
            throw ToolException(
                "That answer is ${result.length} characters, more than the $MAX_READ one read" +
                    " may carry; none of it was kept.",
                "ask for less: a MaxRecords or MaxResults parameter, a Filters parameter, or one resource by" +
                    " its identifier.",
            )
        }
        return ToolOutcome(
            buildString {
                // For operation DescribeDBInstances and region eu-west-1 the header reads
                // "DescribeDBInstances in eu-west-1:"; a null region gives just
                // "DescribeDBInstances:".
                val regionPart = read.region?.let { " in $it" }.orEmpty()
                append("${read.operation}$regionPart:\n").append(result)
                // The token is quoted back verbatim so the agent can pass it unchanged as next.
                read.next?.let { append("\n\nMore: call again with next = \"$it\".") }
                if (read.hidden.isNotEmpty()) {
                    append("\n\nHidden because they can hold a secret: ${read.hidden.joinToString()}.")
                }
            },
            read.operation,
        )
    }

    companion object {
        /** What one answer may carry before the agent is asked to be narrower. */
        const val MAX_READ = 120_000
    }
}

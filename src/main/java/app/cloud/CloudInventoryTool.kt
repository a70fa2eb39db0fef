/*
 * Lists what is deployed through one connection. The tool resolves the connection from the
 * arguments and asks the cloud API for inventory entries, each a service and region pair. It
 * flattens every entry's resources into one line each and splits those lines into pages of 200.
 * The text has one line per entry, giving resource counts by kind and the calls used, or the state
 * and detail when the read was not allowed. The requested page of resource lines follows. API
 * status errors become tool errors, with a renewal hint on 401.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.client.response.cloud.CloudResourceResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads what is deployed through a connection: the connection's services and
 * the resources in each, paged at 200 resources. Read-only.
 */
class CloudInventoryTool(private val cloud: CloudApi) : AgentTool {
    override val name = "cloud_inventory"
    override val title = "Reading what is deployed"
    override val readOnly = true
    override val description =
        "List every resource of a service with a connection, read in full with the " +
            "cloud's own SDK calls and paging (AWS: rds, ec2, lambda, ecs, eks, s3, " +
            "dynamodb, elasticache, sqs, sns, cloudwatch, logs, elb, apigateway, cloudfront, " +
            "route53, ecr, apprunner, batch, efs, redshift, memorydb, opensearch, " +
            "kinesis, firehose, glue, athena, kafka, mq, eventbridge, sfn, ses, cognito, " +
            "iam, kms, secretsmanager (names only), ssm (parameter names only), acm, waf; " +
            "Google Cloud and Azure: their services the same way). The count it gives is " +
            "exact. Leave service out for everything. Each resource with its state and " +
            "a few facts (engine, class, size); never a secret. A resource marked " +
            "[opens] can be opened with cloud_browse. Paged at 200 resources."
    override val schema =
        JsonObjectSchema
            .builder()
            .addStringProperty("connection", "The connection's id; leave out when there is only one.")
            .addStringProperty(
                "service",
                "The service's id as cloud_connections lists them: rds, ec2, " +
                    "lambda, s3, sqs, run, sql, Microsoft.Sql/servers… Leave out for all.",
            ).addStringProperty("region", "One region; leave out for every region of the connection.")
            .addIntegerProperty("page", "Which page of 200 resources, from 1.")
            .build()

    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        // The service and region arguments can be left out and are passed to the API as read.
        val connection = ToolRegistry.resolveConnection(cloud, args)
        val entries =
            try {
                cloud.listInventory(
                    connection,
                    args.stringArg("service"),
                    args.stringArg("region"),
                )
            } catch (t: ApiStatusException) {
                // A 401 means the sign-in has to be renewed: the model gets the
                // message and the step that renews it.
                    throw ToolException(
                        t.message,
                        hint =
                            if (t.statusCode == 401) {
                                "the sign-in needs renewing: propose show_cloud_sign_in."
                            } else {
                                // Any status other than 401 gives the bare message with no hint.
                                null
                            },
                    )
            }
        // Rows keep the order of the entries and their resources, so a page can span several
        // entries.
        val rows =
            entries.flatMap { entry ->
                entry.resources.map { formatResource(entry, it) }
            }
        // Ceiling division: 450 rows give (450 + 199) / 200 = 3 pages. Zero rows give 0, which is
        // raised to 1 so that coerceIn has a valid range.
        val pages = maxOf(1, (rows.size + PAGE_SIZE - 1) / PAGE_SIZE)
        // A missing page means 1. Out-of-range pages are clamped: page 7 of 3 becomes 3, and 0 or
        // a negative page becomes 1.
        val page = (args.intArg("page") ?: 1).coerceIn(1, pages)

        val text =
            buildString {
                // The header counts entries, that is service and region pairs, not resources.
                append("Read ${entries.size} service and region pair${if (entries.size == 1) "" else "s"} with connection `$connection`:\n")
                entries.forEach { entry ->
                    val kinds = entry.resources.groupingBy { it.kind }.eachCount()
                    append("- ${entry.label}")
                    if (entry.region != null) append(" in ${entry.region}")
                    append(": ")
                    // Only the exact state "allowed" gets counts and calls. Every other state
                    // prints its state and detail instead.
                    if (entry.state == "allowed") {
                        append(
                            "${entry.resources.size}" +
                                (
                                    if (kinds.isEmpty()) {
                                        ""
                                    } else {
                                    " (" + kinds.entries.joinToString { (k, n) -> "$n $k${if (n == 1) "" else "s"}" } + ")"
                                    }
                                ) +
                                "; read with " + entry.calls.joinToString().ifEmpty { "no call" },
                        )
                    } else {
                        // Reads that were not allowed are listed with their state and
                        // detail instead of being left out.
                        append("${entry.state}: ${entry.detail}")
                    }
                    append('\n')
                }
                if (rows.isNotEmpty()) {
                    append("\nResources")
                    // The paging note is added only when there is more than one page.
                    if (pages > 1) append(", page $page of $pages (${rows.size} in all; ask for another page with page)")
                    append(":\n")
                    // For page 3 of 450 rows this drops 400 lines and keeps the last 50.
                    rows
                        .drop((page - 1) * PAGE_SIZE)
                        .take(PAGE_SIZE)
                        .forEach { append(it).append('\n') }
                }
            }
        // The summary counts every resource, not just those on the shown page.
        return ToolOutcome(text, summary = "${rows.size} resources")
    }

    /**
     * Builds one resource line: label, kind and name, then the state, region, [opens] marker and
     * details, each only when present.
     */
    private fun formatResource(
        entry: CloudInventoryResponse,
        resource: CloudResourceResponse,
    ): String =
        buildString {
            append("- ${entry.label} ${resource.kind} `${resource.name}`")
            if (resource.state != null) append(" (${resource.state})")
            // The region is repeated only when it differs from the entry's region. When the entry
            // has no region, any resource region is shown.
            if (resource.region != null && resource.region != entry.region) append(" in ${resource.region}")
            // The marker gives the service and id that cloud_browse needs to open the resource.
            if (resource.opens) append(" [opens: service ${entry.service}, id `${resource.id}`]")
            if (resource.details.isNotEmpty()) {
                append(": ")
                // Details are joined as "key value" pairs in the order the map yields them.
                append(resource.details.entries.joinToString { (key, value) -> "$key $value" })
            }
        }

    companion object {
        // Resources per page.
        private const val PAGE_SIZE = 200
    }
}

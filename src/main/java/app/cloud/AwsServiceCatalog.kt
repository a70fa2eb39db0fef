/*
 * Holds a fixed table of AWS services, each with one or more listing operations, and turns their
 * paged answers into console resource rows. `service` builds each entry's Probe from its first
 * listing. `probe` reads a single page of that listing, while `listResources` walks every listing
 * through `readPages`, which follows page tokens and converts each item with `toResource`. Field
 * lookups go through `extractPath` on dotted paths and through `toText`, which flattens values
 * into display strings. A listing's own client name, when set, picks its SDK client, and the
 * service id picks it otherwise, so apigateway reads GetApis through "apigatewayv2" and
 * GetRestApis through "apigateway".
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.aws.AwsCatalogService
import com.altatix.cloud.provider.aws.AwsListing
import com.altatix.cloud.provider.aws.AwsReader
import software.amazon.awssdk.core.SdkClient

/** AWS services that the console knows as one-call listings. */
@Suppress("LongParameterList")
object AwsServiceCatalog {

    /**
     * At least one listing is required, because `listings.first()` throws on an empty vararg. The
     * probe operation joins the service id and the first listing's operation, for example
     * "elb:DescribeLoadBalancers". Listings are kept in the order given. A global service
     * ([regional] false) is read once.
     */
    private fun service(
        serviceId: String,
        probeLabel: String,
        probeIcon: String,
        category: String,
        vararg listings: AwsListing,
        enabled: Boolean = true,
        regional: Boolean = true,
    ): AwsCatalogService =
        AwsCatalogService(
            probe =
                Probe(
                    service = serviceId,
                    label = probeLabel,
                    icon = probeIcon,
                    operation = "$serviceId:${listings.first().operation}",
                    regional = regional,
                    enabled = enabled,
                    category = category,
                ),
            listings = listings.toList(),
        )

    /** The catalog's services. */
    val services: List<AwsCatalogService> = listOf(
        service(
            "elb", "Load balancers", "awselb", "Networking",
            AwsListing(
                "DescribeLoadBalancers", "LoadBalancers", "load balancer", "LoadBalancerArn", "LoadBalancerName", "State.Code",
                listOf("type" to "Type", "scheme" to "Scheme", "dns" to "DNSName", "vpc" to "VpcId", "created" to "CreatedTime"),
                next = "NextMarker",
            ),
        ),
        service(
            "apigateway", "API Gateway", "awsapigateway", "Networking",
            AwsListing(
                "GetRestApis", "items", "REST API", "id", "name",
                facts = listOf("endpoint" to "endpointConfiguration.types", "created" to "createdDate"),
                next = "position",
            ),
            AwsListing(
                "GetApis", "Items", "HTTP API", "ApiId", "Name",
                facts = listOf("protocol" to "ProtocolType", "endpoint" to "ApiEndpoint", "created" to "CreatedDate"),
                client = "apigatewayv2",
            ),
        ),
        service(
            "cloudfront", "CloudFront", "awscloudfront", "Networking",
            AwsListing(
                "ListDistributions", "DistributionList.Items", "distribution", "ARN", "DomainName", "Status",
                listOf("aliases" to "Aliases.Items", "enabled" to "Enabled", "comment" to "Comment", "origins" to "Origins.Items.DomainName", "modified" to "LastModifiedTime"),
                next = "DistributionList.NextMarker",
            ),
            enabled = false,
            regional = false,
        ),
        service(
            "route53", "Route 53", "awsroute53", "Networking",
            AwsListing(
                "ListHostedZones", "HostedZones", "hosted zone", "Id", "Name",
                facts = listOf("records" to "ResourceRecordSetCount", "private" to "Config.PrivateZone", "comment" to "Config.Comment"),
                next = "NextMarker",
            ),
            enabled = false,
            regional = false,
        ),
        service(
            "ecr", "ECR", "awsecr", "Containers",
            AwsListing(
                "DescribeRepositories", "repositories", "repository", "repositoryArn", "repositoryName",
                facts = listOf("uri" to "repositoryUri", "tags" to "imageTagMutability", "scanOnPush" to "imageScanningConfiguration.scanOnPush", "created" to "createdAt"),
            ),
        ),
        service(
            "apprunner", "App Runner", "awsapprunner", "Containers",
            AwsListing(
                "ListServices", "ServiceSummaryList", "App Runner service", "ServiceArn", "ServiceName", "Status",
                listOf("url" to "ServiceUrl", "updated" to "UpdatedAt"),
            ),
        ),
        service(
            "batch", "Batch", "awsbatch", "Compute",
            AwsListing(
                "DescribeJobQueues", "jobQueues", "job queue", "jobQueueArn", "jobQueueName", "status",
                listOf("enabled" to "state", "priority" to "priority", "reason" to "statusReason"),
            ),
            AwsListing(
                "DescribeComputeEnvironments", "computeEnvironments", "compute environment", "computeEnvironmentArn", "computeEnvironmentName", "status",
                listOf("type" to "type", "enabled" to "state", "reason" to "statusReason"),
            ),
        ),
        service(
            "efs", "EFS", "awsefs", "Storage",
            AwsListing(
                "DescribeFileSystems", "FileSystems", "file system", "FileSystemArn", "Name", "LifeCycleState",
                listOf("id" to "FileSystemId", "size" to "SizeInBytes.Value", "mode" to "PerformanceMode", "throughput" to "ThroughputMode", "encrypted" to "Encrypted", "mounts" to "NumberOfMountTargets"),
                next = "NextMarker",
            ),
        ),
        service(
            "redshift", "Redshift", "awsredshift", "Databases",
            AwsListing(
                "DescribeClusters", "Clusters", "Redshift cluster", "ClusterIdentifier", "ClusterIdentifier", "ClusterStatus",
                listOf("nodeType" to "NodeType", "nodes" to "NumberOfNodes", "db" to "DBName", "endpoint" to "Endpoint.Address", "public" to "PubliclyAccessible"),
            ),
        ),
        service(
            "memorydb", "MemoryDB", "awsmemorydb", "Databases",
            AwsListing(
                "DescribeClusters", "Clusters", "MemoryDB cluster", "ARN", "Name", "Status",
                listOf("engine" to "EngineVersion", "nodeType" to "NodeType", "shards" to "NumberOfShards", "endpoint" to "ClusterEndpoint.Address"),
            ),
        ),
        service(
            "opensearch", "OpenSearch", "awsopensearch", "Analytics",
            AwsListing(
                "ListDomainNames", "DomainNames", "domain", "DomainName", "DomainName",
                facts = listOf("engine" to "EngineType"),
            ),
        ),
        service(
            "kinesis", "Kinesis", "awskinesis", "Analytics",
            AwsListing(
                "ListStreams", "StreamSummaries", "stream", "StreamARN", "StreamName", "StreamStatus",
                listOf("mode" to "StreamModeDetails.StreamMode", "created" to "StreamCreationTimestamp"),
            ),
        ),
        service(
            "firehose", "Firehose", "awsfirehose", "Analytics",
            AwsListing("ListDeliveryStreams", "DeliveryStreamNames", "delivery stream", "", params = mapOf("Limit" to 10000)),
        ),
        service(
            "glue", "Glue", "awsglue", "Analytics",
            AwsListing(
                "GetDatabases", "DatabaseList", "Glue database", "Name", "Name",
                facts = listOf("description" to "Description", "created" to "CreateTime"),
            ),
            AwsListing(
                "GetJobs", "Jobs", "Glue job", "Name", "Name",
                facts = listOf("type" to "Command.Name", "glue" to "GlueVersion", "workers" to "NumberOfWorkers", "modified" to "LastModifiedOn"),
            ),
        ),
        service(
            "athena", "Athena", "awsathena", "Analytics",
            AwsListing(
                "ListWorkGroups", "WorkGroups", "workgroup", "Name", "Name", "State",
                listOf("description" to "Description", "engine" to "EngineVersion.EffectiveEngineVersion"),
            ),
        ),
        service(
            "kafka", "MSK", "awsmsk", "Messaging",
            AwsListing(
                "ListClustersV2", "ClusterInfoList", "Kafka cluster", "ClusterArn", "ClusterName", "State",
                listOf("type" to "ClusterType", "version" to "Provisioned.CurrentBrokerSoftwareInfo.KafkaVersion", "brokers" to "Provisioned.NumberOfBrokerNodes", "created" to "CreationTime"),
            ),
        ),
        service(
            "mq", "Amazon MQ", "awsmq", "Messaging",
            AwsListing(
                "ListBrokers", "BrokerSummaries", "broker", "BrokerArn", "BrokerName", "BrokerState",
                listOf("engine" to "EngineType", "mode" to "DeploymentMode", "instance" to "HostInstanceType", "created" to "Created"),
            ),
        ),
        service(
            "eventbridge", "EventBridge", "awseventbridge", "Integration",
            AwsListing(
                "ListEventBuses", "EventBuses", "event bus", "Arn", "Name",
                facts = listOf("description" to "Description"),
            ),
            AwsListing(
                "ListRules", "Rules", "rule", "Arn", "Name", "State",
                listOf("schedule" to "ScheduleExpression", "bus" to "EventBusName", "description" to "Description"),
            ),
        ),
        service(
            "sfn", "Step Functions", "awsstepfunctions", "Integration",
            AwsListing(
                "ListStateMachines", "stateMachines", "state machine", "stateMachineArn", "name",
                facts = listOf("type" to "type", "created" to "creationDate"),
            ),
        ),
        service(
            "ses", "SES", "awsses", "Integration",
            AwsListing(
                "ListEmailIdentities", "EmailIdentities", "email identity", "IdentityName", "IdentityName", "VerificationStatus",
                listOf("type" to "IdentityType", "sending" to "SendingEnabled"),
            ),
        ),
        service(
            "cognito", "Cognito", "awscognito", "Security",
            AwsListing(
                "ListUserPools", "UserPools", "user pool", "Id", "Name", "Status",
                listOf("created" to "CreationDate", "modified" to "LastModifiedDate"),
                params = mapOf("MaxResults" to 60),
            ),
        ),
        service(
            "iam", "IAM", "awsiam", "Security",
            AwsListing(
                "ListRoles", "Roles", "role", "Arn", "RoleName",
                facts = listOf("path" to "Path", "description" to "Description", "created" to "CreateDate"),
            ),
            AwsListing(
                "ListUsers", "Users", "user", "Arn", "UserName",
                facts = listOf("path" to "Path", "created" to "CreateDate", "lastUsed" to "PasswordLastUsed"),
            ),
            enabled = false,
            regional = false,
        ),
        service(
            "kms", "KMS", "awskms", "Security",
            AwsListing(
                "ListAliases", "Aliases", "key alias", "AliasArn", "AliasName",
                facts = listOf("key" to "TargetKeyId", "created" to "CreationDate"),
                next = "NextMarker",
            ),
        ),
        service(
            "secretsmanager", "Secrets Manager", "awssecretsmanager", "Security",
            AwsListing(
                "ListSecrets", "SecretList", "secret", "ARN", "Name",
                facts = listOf("description" to "Description", "rotation" to "RotationEnabled", "changed" to "LastChangedDate", "accessed" to "LastAccessedDate"),
            ),
        ),
        service(
            "ssm", "Parameter Store", "awssystemsmanager", "Security",
            AwsListing(
                "DescribeParameters", "Parameters", "parameter", "Name", "Name",
                facts = listOf("type" to "Type", "tier" to "Tier", "version" to "Version", "modified" to "LastModifiedDate"),
            ),
        ),
        service(
            "acm", "Certificates", "awsacm", "Security",
            AwsListing(
                "ListCertificates", "CertificateSummaryList", "certificate", "CertificateArn", "DomainName", "Status",
                listOf("type" to "Type", "expires" to "NotAfter", "inUse" to "InUse", "renewal" to "RenewalEligibility"),
            ),
        ),
        service(
            "waf", "WAF", "awswaf", "Security",
            AwsListing(
                "ListWebACLs", "WebACLs", "web ACL", "ARN", "Name",
                facts = listOf("description" to "Description"),
                params = mapOf("Scope" to "REGIONAL"),
            ),
        ),
    )

    /**
     * Matches the exact service id, so "kafka" finds MSK but the label "MSK" does not, and an
     * unknown name yields null. The ids in the table are all distinct, so the first match is the
     * only one.
     */
    fun findService(name: String): AwsCatalogService? = services.firstOrNull { it.probe.service == name }

    /** Reads the first page of the service's first listing. */
    fun probe(clients: (String) -> SdkClient, service: AwsCatalogService) {
        // Entries built by service() always have a listing, because service() already called
        // first() when the table was built.
        val listing = service.listings.first()
        // The null token asks for the first page, and the answer is not kept. The client is chosen
        // just as listResources chooses it, so the apigateway probe runs GetRestApis on the
        // "apigateway" client.
        AwsReader.invokeOperation(clients(listing.client ?: service.probe.service), listing.operation, listing.params, null)
    }

    /**
     * Reads every listing of one service in one region: the pages are fully read
     * here, and a listing past 500 of them fails rather than returning a partial result.
     */
    fun listResources(
        clients: (String) -> SdkClient,
        service: AwsCatalogService,
        region: String,
        progress: (String) -> Unit,
    ): List<CloudResourceResponse> = service.listings.flatMap { listing ->
        readPages(
            client = clients(listing.client ?: service.probe.service),
            service = service.probe.service,
            listing = listing,
            region = region,
            progress = progress,
        )
    }

    /**
     * Reads one listing to its last page and returns its rows in page order, then item order
     * within each page. Items that toResource rejects are skipped without error.
     */
    private fun readPages(
        client: SdkClient,
        service: String,
        listing: AwsListing,
        region: String,
        progress: (String) -> Unit,
    ): List<CloudResourceResponse> {
        // The rows from every page collect here, and nothing is returned until the loop ends.
        val result = mutableListOf<CloudResourceResponse>()
        // The token starts as null, so the first call asks for the first page, and a null token
        // after a page ends the loop.
        var pageToken: String? = null
        var pagesRead = 0
        // The do-while form makes sure at least one page is read, even when the first answer
        // carries no token.
        do {
            // Progress is reported before each call with a label such as
            // "batch:DescribeJobQueues", so a listing of three pages reports the same label three
            // times.
            progress("$service:${listing.operation}")
            // The listing's params go unchanged to every call, for example the Cognito MaxResults
            // of 60, and only the token differs from page to page.
            val answer = AwsReader.invokeOperation(client, listing.operation, listing.params, pageToken)
            // If the answer's value is not a map, page is null, extractPath then yields null and
            // orEmpty gives no items. Such a page still counts toward the page limit and can still
            // carry answer.next.
            @Suppress("UNCHECKED_CAST")
            val page = answer.value as? Map<String, Any?>
            (extractPath(page, listing.items) as? List<*>).orEmpty()
                .forEach { item -> toResource(item, listing, region)?.let { result += it } }
            // A listing that names its own token field reads it from the body first. For example
            // CloudFront takes "DistributionList.NextMarker", and the listing falls back to
            // answer.next when that field is missing or not a string.
            val next = listing.next
            val nextToken =
                if (next != null) {
                    (extractPath(page, next) as? String) ?: answer.next
                } else {
                    // Without a token path, the reader's own answer.next decides whether another
                    // page follows.
                    answer.next
                }
            // Guards against an operation with an endless token: the repeated marker ends the read.
            pageToken = nextToken?.takeIf { it != pageToken }
            // The count includes the page just read, so it equals the number of calls made so far.
            pagesRead += 1
            // The check runs after the page is processed, so a listing whose 500th page has no
            // token finishes normally. The read fails only when page 500 still returns a token
            // that differs from the previous one, and the rows gathered so far are lost because
            // the exception leaves the method.
            if (pagesRead >= 500 && pageToken != null) {
                throw CodedException(
                    507,
                    "${listing.operation} has more than 500 pages in $region: " +
                        "read it with cloud_read and its own filters.",
                )
            }
        } while (pageToken != null)
        // When the loop ends, pageToken is null: either no token came back, or the same token came
        // back twice in a row.
        return result
    }

    /**
     * Returns null to drop an item. A row needs an id, and a missing name falls back to that id.
     */
    private fun toResource(item: Any?, listing: AwsListing, region: String): CloudResourceResponse? {
        // A listing made of strings (the firehose stream names) is its own id.
        if (listing.id.isEmpty()) {
            // Only string items count in a string listing. The name doubles as the id, and state
            // and details keep the response's defaults.
            val name = item as? String ?: return null
            // Each string becomes a row with id and name equal, for example a delivery stream
            // name.
            return CloudResourceResponse(id = name, name = name, kind = listing.kind, region = region)
        }
        // A record listing drops any item that is not a map, for example a stray string.
        @Suppress("UNCHECKED_CAST")
        val fields = item as? Map<String, Any?> ?: return null
        // The id goes through toText, so a numeric id becomes its string form. A list id becomes
        // its elements joined by ", ". A map, blank or hidden id drops the whole item.
        val id = toText(extractPath(fields, listing.id)) ?: return null
        // The name falls back to the id, so an EFS file system without a Name shows its
        // FileSystemArn. The state is read only when the listing gives a state path. The details
        // keep only the facts that render as text, in the listing's order, because toMap on a list
        // keeps insertion order.
        return CloudResourceResponse(
            id = id,
            name = toText(extractPath(fields, listing.name)) ?: id,
            kind = listing.kind,
            region = region,
            state = listing.state?.let { toText(extractPath(fields, it)) },
            details = listing.facts.mapNotNull { (label, path) ->
                toText(extractPath(fields, path))?.let { label to it }
            }.toMap(),
        )
    }

    /** Walks a dotted path through the decoded record; a list under the path fans the rest out. */
    @Suppress("UNCHECKED_CAST")
    fun extractPath(root: Any?, path: String): Any? {
        // A null root, or a path that leaves maps and lists, gives null at every later step. So a
        // missing page yields null rather than an exception.
        var current = root
        // Each dot starts a new step, so "Origins.Items.DomainName" walks three keys in turn.
        for (key in path.split('.')) {
            // For a list, every element that is a map gives its value for the key, nulls are
            // dropped, and an empty result becomes null. For example, Origins.Items holding two
            // origins yields a two-element list of DomainName values. Elements that are not maps,
            // nested lists included, are dropped.
            current = when (val node = current) {
                is Map<*, *> -> node[key]
                is List<*> -> node.mapNotNull { (it as? Map<String, Any?>)?.get(key) }.takeIf { it.isNotEmpty() }
                else -> null
            }
        }
        // The result may be a scalar, a map, a list or null, and toText decides how each one is
        // shown.
        return current
    }

    /** Renders a value as the table shows it; records, hidden values and blanks read as absent. */
    private fun toText(value: Any?): String? =
        when (value) {
            // A list renders each element recursively and joins the texts that remain with ", ".
            // For example ["a", null, "b"] gives "a, b", and a list with nothing left reads as
            // absent rather than as an empty string. Numbers and booleans use toString, so 3 gives
            // "3" and true gives "true". A whitespace-only string reads as absent, just like the
            // hidden marker.
            null -> null
            is List<*> -> value.mapNotNull(::toText).joinToString(", ").ifEmpty { null }
            is Map<*, *> -> null
            else -> value.toString().takeUnless { it.isBlank() || it == HIDDEN_VALUE }
        }
}

/** A value equal to this marker reads as absent. */
private const val HIDDEN_VALUE = "‹hidden›"

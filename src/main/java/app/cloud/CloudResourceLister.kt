/*
 * Turns paginated AWS SDK listings into uniform `CloudResourceResponse` rows for one service per
 * function, one region per client. Each function walks the SDK paginator, reports every page or
 * extra describe call through the caller's `onRequest` callback, and maps each resource to an id,
 * name, kind, region, state and a details map. Identifiers prefer the ARN and fall back to the
 * resource's name or id. The two private helpers are shared by every mapper: one picks a usable
 * "Name" tag and the other strips empty details while keeping their written order.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.dynamodb.DynamoDbClient
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.Reservation
import software.amazon.awssdk.services.ecs.EcsClient
import software.amazon.awssdk.services.eks.EksClient
import software.amazon.awssdk.services.elasticache.ElastiCacheClient
import software.amazon.awssdk.services.lambda.LambdaClient
import software.amazon.awssdk.services.rds.RdsClient
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sqs.SqsClient

/**
 * Lists cloud resources per AWS service: paginates one service through the given client
 * and returns display-ready rows. Each function reports every service call through [onRequest]
 * so the caller can count and log requests.
 */
object CloudResourceLister {

    /**
     * Describes RDS instances and then RDS clusters with two separate paginated scans, so a
     * failure in the cluster scan discards the instance rows already built.
     */
    fun listRdsResources(client: RdsClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> {
        val instances = client.describeDBInstancesPaginator { }.flatMap {
            // Iterable.flatMap drains the paginator eagerly, so this runs once per page received
            // and every page is fetched before any row is mapped.
            onRequest("rds:DescribeDBInstances")
            it.dbInstances()
        }.map { instance ->
            CloudResourceResponse(
                id = instance.dbInstanceArn() ?: instance.dbInstanceIdentifier(),
                name = instance.dbInstanceIdentifier(),
                kind = "DB instance",
                region = region,
                state = instance.dbInstanceStatus(),
                details = mapOf(
                    "engine" to listOfNotNull(instance.engine(), instance.engineVersion()).joinToString(" "),
                    "class" to instance.dbInstanceClass(),
                    "storage" to instance.allocatedStorage()?.let { "$it GiB ${instance.storageType().orEmpty()}".trim() },
                    "multiAZ" to instance.multiAZ()?.toString(),
                    "cluster" to instance.dbClusterIdentifier(),
                    "zone" to instance.availabilityZone(),
                    "endpoint" to instance.endpoint()?.address(),
                    "replicaOf" to instance.readReplicaSourceDBInstanceIdentifier(),
                    "public" to instance.publiclyAccessible()?.toString(),
                    "port" to instance.endpoint()?.port()?.toString(),
                    "database" to instance.dbName(),
                    "user" to instance.masterUsername(),
                    "iamAuth" to instance.iamDatabaseAuthenticationEnabled()?.toString(),
                    "secret" to instance.masterUserSecret()?.secretArn(),
                    "vpc" to instance.dbSubnetGroup()?.vpcId(),
                ).toNonBlankMap(),
            )
        }
        // Clusters get their own scan because instances and clusters come from different describe
        // calls; the engine string uses the same join as instances, so engine "mysql" with a null
        // version gives just "mysql".
        val clusters = client.describeDBClustersPaginator { }.flatMap {
            onRequest("rds:DescribeDBClusters")
            it.dbClusters()
        }.map { cluster ->
            CloudResourceResponse(
                id = cluster.dbClusterArn() ?: cluster.dbClusterIdentifier(),
                name = cluster.dbClusterIdentifier(),
                kind = "DB cluster",
                region = region,
                state = cluster.status(),
                details = mapOf(
                    "engine" to listOfNotNull(cluster.engine(), cluster.engineVersion()).joinToString(" "),
                    "members" to cluster.dbClusterMembers()?.size?.toString(),
                    "mode" to cluster.engineMode(),
                    "endpoint" to cluster.endpoint(),
                    "readerEndpoint" to cluster.readerEndpoint(),
                    "multiAZ" to cluster.multiAZ()?.toString(),
                    "port" to cluster.port()?.toString(),
                    "database" to cluster.databaseName(),
                    "user" to cluster.masterUsername(),
                    "iamAuth" to cluster.iamDatabaseAuthenticationEnabled()?.toString(),
                    "secret" to cluster.masterUserSecret()?.secretArn(),
                ).toNonBlankMap(),
            )
        }
        // Instance rows come first, then cluster rows, each in the order the service returned
        // them.
        return instances + clusters
    }

    /**
     * Lists VPCs before instances, so callers that keep this order see networks ahead of the
     * machines placed in them.
     */
    fun listEc2Resources(client: Ec2Client, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> {
        val vpcs = client.describeVpcsPaginator { }.flatMap {
            onRequest("ec2:DescribeVpcs")
            it.vpcs()
        }.map { vpc ->
            val tags = vpc.tags().associate { it.key() to it.value() }
            // A VPC without a non-blank "Name" tag is labelled by its own VPC id, so the name is
            // never null here.
            CloudResourceResponse(
                id = vpc.vpcId(),
                name = tags.getNameTag() ?: vpc.vpcId(),
                kind = "VPC",
                region = region,
                state = vpc.stateAsString(),
                details = mapOf(
                    "cidr" to vpc.cidrBlock(),
                    "default" to vpc.isDefault()?.toString(),
                ).toNonBlankMap(),
            )
        }
        // DescribeInstances pages hold reservations rather than instances, which is why a second
        // flatMap unwraps each reservation into its instances.
        val instances = client.describeInstancesPaginator { }
            .flatMap {
                // Counted once per page of reservations, not once per instance, so a page of many
                // instances costs one reported request.
                onRequest("ec2:DescribeInstances")
                it.reservations()
            }
            .flatMap(Reservation::instances)
            .map { instance ->
                val tags = instance.tags().associate { it.key() to it.value() }
                CloudResourceResponse(
                    id = instance.instanceId(),
                    name = tags.getNameTag() ?: instance.instanceId(),
                    kind = "EC2 instance",
                    region = region,
                    state = instance.state()?.nameAsString(),
                    details = mapOf(
                        "type" to instance.instanceTypeAsString(),
                        "vpc" to instance.vpcId(),
                        "zone" to instance.placement()?.availabilityZone(),
                        "privateIp" to instance.privateIpAddress(),
                        "launched" to instance.launchTime()?.toString(),
                    ).toNonBlankMap(),
                )
            }
        // VPC rows come first, then instance rows.
        return vpcs + instances
    }

    /**
     * Lambda rows take their state straight from the listing, with no extra call per function;
     * memory and timeout get unit suffixes, so 512 and 30 become "512 MB" and "30 s".
     */
    fun listLambdaFunctions(client: LambdaClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.listFunctionsPaginator { }.flatMap {
            onRequest("lambda:ListFunctions")
            it.functions()
        }.map { function ->
            CloudResourceResponse(
                id = function.functionArn() ?: function.functionName(),
                name = function.functionName(),
                kind = "function",
                region = region,
                state = function.stateAsString(),
                details = mapOf(
                    "runtime" to function.runtimeAsString(),
                    "memory" to function.memorySize()?.let { "$it MB" },
                    "timeout" to function.timeout()?.let { "$it s" },
                    "package" to function.packageTypeAsString(),
                    "modified" to function.lastModified(),
                ).toNonBlankMap(),
            )
        }

    // Clusters are described in batches of 100 ARNs per call.
    fun listEcsClusters(client: EcsClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.listClustersPaginator { }.flatMap {
            onRequest("ecs:ListClusters")
            it.clusterArns()
        }.chunked(100).flatMap { clusterArns ->
            onRequest("ecs:DescribeClusters")
            // The batch size keeps each call within one request; for example 250 ARNs split into
            // chunks of 100, 100 and 50, giving three reported DescribeClusters calls, and no ARNs
            // means no describe call at all.
            client.describeClusters { it.clusters(clusterArns) }.clusters().map { cluster ->
                CloudResourceResponse(
                    id = cluster.clusterArn(),
                    name = cluster.clusterName(),
                    kind = "ECS cluster",
                    region = region,
                    state = cluster.status(),
                    details = mapOf(
                        "services" to cluster.activeServicesCount()?.toString(),
                        "runningTasks" to cluster.runningTasksCount()?.toString(),
                        "pendingTasks" to cluster.pendingTasksCount()?.toString(),
                    ).toNonBlankMap(),
                )
            }
        }

    /**
     * ListClusters returns only names, so each cluster costs one more DescribeCluster call; N
     * clusters mean N extra reported requests on top of the list pages.
     */
    fun listEksClusters(client: EksClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.listClustersPaginator { }.flatMap {
            onRequest("eks:ListClusters")
            it.clusters()
        }.map { cluster ->
            onRequest("eks:DescribeCluster")
            // An exception from any single describe call propagates and aborts the whole EKS
            // listing rather than skipping that cluster.
            val description = client.describeCluster { it.name(cluster) }.cluster()
            CloudResourceResponse(
                id = description.arn() ?: cluster,
                name = cluster,
                kind = "EKS cluster",
                region = region,
                state = description.statusAsString(),
                details = mapOf(
                    "version" to description.version(),
                    "platform" to description.platformVersion(),
                ).toNonBlankMap(),
            )
        }

    // Buckets are global, so the ARN carries no region; each row takes the bucket's own region.
    fun listS3Buckets(client: S3Client, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.listBucketsPaginator { }.flatMap {
            // No region parameter is taken because the client's listing is not tied to one region;
            // a bucket whose region the response leaves empty gets a null region.
            onRequest("s3:ListBuckets")
            it.buckets()
        }.map { bucket ->
            CloudResourceResponse(
                id = "arn:aws:s3:::${bucket.name()}",
                name = bucket.name(),
                kind = "bucket",
                region = bucket.bucketRegion(),
                state = null,
                details = mapOf(
                    "created" to bucket.creationDate()?.toString(),
                ).toNonBlankMap(),
            )
        }

    // DynamoDB exposes no ARN from ListTables; the name serves as the identifier.
    fun listDynamoDbTables(client: DynamoDbClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.listTablesPaginator { }.flatMap {
            // Only table names are listed, so the row relies on the constructor's defaults for
            // state and details, and no DescribeTable call is made.
            onRequest("dynamodb:ListTables")
            it.tableNames()
        }.map { table ->
            CloudResourceResponse(id = table, name = table, kind = "table", region = region)
        }

    fun listElastiCacheResources(client: ElastiCacheClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> {
        // Replication groups come first; "members" counts member cache clusters and "shards"
        // counts node groups, each left out when the list is absent.
        val groups = client.describeReplicationGroupsPaginator { }.flatMap {
            onRequest("elasticache:DescribeReplicationGroups")
            it.replicationGroups()
        }.map { group ->
            CloudResourceResponse(
                id = group.arn() ?: group.replicationGroupId(),
                name = group.replicationGroupId(),
                kind = "replication group",
                region = region,
                state = group.status(),
                details = mapOf(
                    "nodeType" to group.cacheNodeType(),
                    "members" to group.memberClusters()?.size?.toString(),
                    "shards" to group.nodeGroups()?.size?.toString(),
                    "failover" to group.automaticFailoverAsString(),
                    "description" to group.description(),
                ).toNonBlankMap(),
            )
        }
        // Cache clusters are listed separately; a cluster that belongs to a replication group
        // appears here too, linked back through its "replicationGroup" detail.
        val clusters = client.describeCacheClustersPaginator { }.flatMap {
            onRequest("elasticache:DescribeCacheClusters")
            it.cacheClusters()
        }.map { cluster ->
            CloudResourceResponse(
                id = cluster.arn() ?: cluster.cacheClusterId(),
                name = cluster.cacheClusterId(),
                kind = "cache cluster",
                region = region,
                state = cluster.cacheClusterStatus(),
                details = mapOf(
                    "engine" to listOfNotNull(cluster.engine(), cluster.engineVersion()).joinToString(" "),
                    "nodeType" to cluster.cacheNodeType(),
                    "nodes" to cluster.numCacheNodes()?.toString(),
                    "replicationGroup" to cluster.replicationGroupId(),
                ).toNonBlankMap(),
            )
        }
        // Group rows precede cache cluster rows in the result.
        return groups + clusters
    }

    // Queue URLs double as identifiers, so the row id is the URL itself.
    fun listSqsQueues(client: SqsClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.listQueuesPaginator { }.flatMap {
            // Each page contributes only URLs, so no per-queue attribute call is made and the rows
            // carry no state or details.
            onRequest("sqs:ListQueues")
            it.queueUrls()
        }.map { url ->
            val name = url.substringAfterLast('/')
            // The name is the text after the last '/', so a URL ending in "/orders.fifo" yields
            // name "orders.fifo" and kind "FIFO queue"; a string without '/' is used whole.
            CloudResourceResponse(
                id = url,
                name = name,
                kind = if (name.endsWith(".fifo")) "FIFO queue" else "queue",
                region = region,
            )
        }

    // The topic name is the last segment of its ARN.
    fun listSnsTopics(client: SnsClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.listTopicsPaginator { }.flatMap {
            onRequest("sns:ListTopics")
            it.topics()
        }.map { topic ->
            val arn = topic.topicArn()
            // A topic ARN ending in ":alerts" gives the name "alerts"; an ARN without ':' is used
            // whole as the name.
            CloudResourceResponse(
                id = arn,
                name = arn.substringAfterLast(':'),
                kind = "topic",
                region = region,
            )
        }

    /**
     * Only metric alarms from each page are mapped; the "metric" detail joins namespace and metric
     * name with "/", and if one is null the other stands alone.
     */
    fun listCloudWatchAlarms(client: CloudWatchClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.describeAlarmsPaginator { }.flatMap {
            onRequest("cloudwatch:DescribeAlarms")
            it.metricAlarms()
        }.map { alarm ->
            CloudResourceResponse(
                id = alarm.alarmArn() ?: alarm.alarmName(),
                name = alarm.alarmName(),
                kind = "alarm",
                region = region,
                state = alarm.stateValueAsString(),
                details = mapOf(
                    "metric" to listOfNotNull(alarm.namespace(), alarm.metricName()).joinToString("/"),
                    "since" to alarm.stateUpdatedTimestamp()?.toString(),
                ).toNonBlankMap(),
            )
        }

    /**
     * Stored size is reported as a raw byte count, and a group with no retention value simply
     * omits the "retention" key.
     */
    fun listCloudWatchLogGroups(client: CloudWatchLogsClient, region: String, onRequest: (String) -> Unit): List<CloudResourceResponse> =
        client.describeLogGroupsPaginator { }.flatMap {
            onRequest("logs:DescribeLogGroups")
            it.logGroups()
        }.map { group ->
            CloudResourceResponse(
                id = group.arn() ?: group.logGroupName(),
                name = group.logGroupName(),
                kind = "log group",
                region = region,
                state = null,
                details = mapOf(
                    "stored" to group.storedBytes()?.let { "$it bytes" },
                    "retention" to group.retentionInDays()?.let { "$it days" },
                ).toNonBlankMap(),
            )
        }

    /**
     * Returns the "Name" tag only when it is non-blank, so callers fall back to the resource id
     * for both a missing and a blank tag; when tags repeat a key, associate keeps the last value.
     */
    private fun Map<String, String?>.getNameTag(): String? = this["Name"]?.takeIf(String::isNotBlank)

    /**
     * Drops null and blank values and collects into a LinkedHashMap so keys keep their written
     * order; for example "a" to "x", "b" to null, "c" to " " leaves only a=x.
     */
    private fun Map<String, String?>.toNonBlankMap(): Map<String, String> =
        mapNotNull { (key, value) -> value?.takeIf(String::isNotBlank)?.let { key to it } }.toMap(LinkedHashMap())
}

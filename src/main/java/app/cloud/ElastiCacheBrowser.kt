/*
 * Opens one ElastiCache object for a browse call and returns a BrowseResult holding a summary map
 * plus child rows followed by that object's recent events. The call's kind selects the branch: a
 * cache cluster lists its nodes, while a replication group lists the member cache clusters of its
 * shards, primaries first, which can be opened again with kind "cache cluster". Each branch
 * describes the object, builds its rows, then appends the rows from listEvents. The log callback
 * receives the IAM-style action name before each AWS request, including once per events page.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.elasticache.ElastiCacheClient
import software.amazon.awssdk.services.elasticache.model.CacheCluster
import software.amazon.awssdk.services.elasticache.model.DescribeCacheClustersRequest
import software.amazon.awssdk.services.elasticache.model.DescribeEventsRequest
import software.amazon.awssdk.services.elasticache.model.DescribeReplicationGroupsRequest
import software.amazon.awssdk.services.elasticache.model.Event
import software.amazon.awssdk.services.elasticache.model.SourceType

/** Drills into one ElastiCache object — `cache cluster` or `replication group`. */
object ElastiCacheBrowser {

    fun browse(client: ElastiCacheClient, call: BrowseCall, log: (String) -> Unit): BrowseResult {
        // The name sent to AWS is call.name when present, else shortArn of the id, else the raw
        // id, so an id-only call still resolves to an identifier.
        val name = call.name ?: ResourceFormatter.shortArn(call.id) ?: call.id
        // Kind matching is exact and case-sensitive; any other kind, including null, is rejected
        // with code 400.
        return when (call.kind) {
            "cache cluster" -> browseCacheClusters(client, name, call.region, log)
            "replication group" -> browseReplicationGroups(client, name, call.region, log)
            else -> throw CodedException(400, "An ElastiCache ${call.kind} does not open.")
        }
    }

    private fun browseCacheClusters(
        client: ElastiCacheClient,
        name: String,
        region: String?,
        log: (String) -> Unit,
    ): BrowseResult {
        // Logged before the request, so the action is recorded even if the call then fails.
        log("elasticache:DescribeCacheClusters")
        // Takes the first returned cluster; an empty list makes first() throw
        // NoSuchElementException.
        val cluster = client.describeCacheClusters { configureCacheClustersRequest(name, it) }
            .cacheClusters()
            .first()
        // Node rows get ids scoped by cluster, for example cluster "c1" and node "0001" give
        // "c1/0001", so node ids stay distinct across clusters.
        val nodes = cluster.cacheNodes().map { node ->
            CloudResourceResponse(
                id = "${cluster.cacheClusterId()}/${node.cacheNodeId()}",
                name = "${cluster.cacheClusterId()} node ${node.cacheNodeId()}",
                kind = "cache node",
                region = region,
                state = node.cacheNodeStatus(),
                details = ResourceFormatter.toNonBlankMap(
                    "endpoint" to node.endpoint()?.let { "${it.address()}:${it.port()}" },
                    "zone" to node.customerAvailabilityZone(),
                    "created" to node.cacheNodeCreateTime(),
                ),
            )
        }
        // Entries put the node rows first and the event rows after them.
        return BrowseResult(
            details = clusterDetails(cluster),
            entries = nodes + listEvents(client, name, SourceType.CACHE_CLUSTER, region, log),
        )
    }

    private fun browseReplicationGroups(
        client: ElastiCacheClient,
        name: String,
        region: String?,
        log: (String) -> Unit,
    ): BrowseResult {
        log("elasticache:DescribeReplicationGroups")
        // As with clusters, an empty result makes first() throw rather than return an empty
        // browse.
        val group = client.describeReplicationGroups { configureReplicationGroupsRequest(name, it) }
            .replicationGroups()
            .first()
        val shards = group.nodeGroups()
        // Uses the group's configuration endpoint and falls back to the first shard's primary
        // endpoint when that is null; with no shards the endpoint stays null.
        val endpoint = group.configurationEndpoint()
            ?: shards.firstOrNull()?.primaryEndpoint()
        val details = ResourceFormatter.toNonBlankMap(
            "status" to group.status(),
            "description" to group.description(),
            "nodeType" to group.cacheNodeType(),
            "clusterMode" to group.clusterEnabled(),
            "failover" to group.automaticFailoverAsString(),
            "multiAZ" to group.multiAZAsString(),
            "endpoint" to endpoint?.let { "${it.address()}:${it.port()}" },
            "reader" to shards.firstOrNull()?.readerEndpoint()?.let { "${it.address()}:${it.port()}" },
            "shards" to shards.size,
            "encryptedInTransit" to group.transitEncryptionEnabled(),
            "encryptedAtRest" to group.atRestEncryptionEnabled(),
            "snapshots" to group.snapshotRetentionLimit()?.let { "$it days" },
        )
        // Children are the member cache clusters of every shard, primaries first;
        // each cache cluster drills again into its own nodes.
        val members = shards.flatMap { shard ->
            shard.nodeGroupMembers().map { member ->
                CloudResourceResponse(
                    id = member.cacheClusterId(),
                    name = member.cacheClusterId(),
                    kind = "cache cluster",
                    region = region,
                    state = shard.status(),
                    details = ResourceFormatter.toNonBlankMap(
                        "role" to member.currentRole(),
                        "shard" to shard.nodeGroupId(),
                        "zone" to member.preferredAvailabilityZone(),
                        "endpoint" to member.readEndpoint()?.address(),
                    ),
                )
            }
        }.sortedWith(PrimaryFirstComparator())
        // Members come before events, and the members keep their primary-first order.
        return BrowseResult(details, members + listEvents(client, name, SourceType.REPLICATION_GROUP, region, log))
    }

    /**
     * Engine is always formatted as "engine version", so a null part becomes the text "null"
     * inside that string.
     */
    private fun clusterDetails(cluster: CacheCluster): Map<String, String> {
        val endpoint = cluster.configurationEndpoint()
        return ResourceFormatter.toNonBlankMap(
            "status" to cluster.cacheClusterStatus(),
            "engine" to "${cluster.engine()} ${cluster.engineVersion()}",
            "nodeType" to cluster.cacheNodeType(),
            "nodes" to cluster.numCacheNodes(),
            "replicationGroup" to cluster.replicationGroupId(),
            "zone" to cluster.preferredAvailabilityZone(),
            "endpoint" to endpoint?.let { "${it.address()}:${it.port()}" },
            "encryptedInTransit" to cluster.transitEncryptionEnabled(),
            "encryptedAtRest" to cluster.atRestEncryptionEnabled(),
            "snapshots" to cluster.snapshotRetentionLimit()?.let { "$it days" },
            "maintenance" to cluster.preferredMaintenanceWindow(),
        )
    }

    private fun listEvents(
        client: ElastiCacheClient,
        name: String,
        sourceType: SourceType,
        region: String?,
        log: (String) -> Unit,
    ): List<CloudResourceResponse> {
        // The paginator re-issues the call as NextToken advances; log each one.
        val all = client.describeEventsPaginator { configureEventsRequest(name, sourceType, it) }.flatMap { page ->
            log("elasticache:DescribeEvents")
            page.events()
        }.sortedWith(EventDateComparator())
        // Event ids join source and timestamp with "@", so two events from one source at the same
        // instant get the same id.
        return all.map { event ->
            CloudResourceResponse(
                id = "${event.sourceIdentifier()}@${event.date()}",
                name = event.message(),
                kind = "event",
                region = region,
                state = null,
                details = ResourceFormatter.toNonBlankMap("at" to event.date()),
            )
        }
    }

    private class EventDateComparator : Comparator<Event> {
        /**
         * Arguments are swapped, so events sort newest first; compareValues ranks null below any
         * date, which puts undated events last.
         */
        override fun compare(a: Event, b: Event): Int = compareValues(b.date(), a.date())
    }

    /**
     * false sorts before true, so rows whose role is "primary" come first. sortedWith is stable,
     * so each group keeps its shard order, and a missing role counts as non-primary.
     */
    private class PrimaryFirstComparator : Comparator<CloudResourceResponse> {
        override fun compare(a: CloudResourceResponse, b: CloudResourceResponse): Int =
            compareValues(a.details["role"] != "primary", b.details["role"] != "primary")
    }

    private fun configureCacheClustersRequest(name: String, builder: DescribeCacheClustersRequest.Builder) {
        // showCacheNodeInfo(true) makes the response include cacheNodes; without it the node list
        // is empty.
        builder.cacheClusterId(name).showCacheNodeInfo(true)
    }

    private fun configureReplicationGroupsRequest(
        name: String,
        builder: DescribeReplicationGroupsRequest.Builder,
    ) {
        // Only the named group is requested, which is why browseReplicationGroups reads just the
        // first result.
        builder.replicationGroupId(name)
    }

    private fun configureEventsRequest(name: String, sourceType: SourceType, builder: DescribeEventsRequest.Builder) {
        // Duration is given in minutes: 7 × 24 × 60 = 10080, so only events from the past seven
        // days are returned.
        builder.sourceIdentifier(name).sourceType(sourceType).duration(7 * 24 * 60)
    }
}

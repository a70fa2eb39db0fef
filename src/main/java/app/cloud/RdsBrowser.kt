/*
 * Builds the detail view for one RDS instance or cluster. browse picks the identifier and the
 * branch from the BrowseCall. The branch describes the resource into an attribute map, then pages
 * through its snapshots, member instances and events, turning each into a CloudResourceResponse
 * child. Each AWS request is named through the progress callback by its action string. Children
 * come back in a fixed order: for an instance, events then snapshots; for a cluster, members,
 * events, then cluster snapshots. Every timed list is sorted newest first by the comparators in
 * this package.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.rds.RdsClient
import software.amazon.awssdk.services.rds.model.DBClusterSnapshot
import software.amazon.awssdk.services.rds.model.DBInstance
import software.amazon.awssdk.services.rds.model.DBSnapshot
import software.amazon.awssdk.services.rds.model.Event
import software.amazon.awssdk.services.rds.model.Filter
import software.amazon.awssdk.services.rds.model.SourceType

/**
 * Drills into an RDS database: an instance's attributes, with its recent events and snapshots as
 * children; a cluster's attributes, with its member instances, recent events and cluster snapshots
 * as children.
 */
internal object RdsBrowser {

    fun browse(client: RdsClient, call: BrowseCall, progress: (String) -> Unit): BrowseResult {
        // The identifier is the call's name if set, else whatever ResourceFormatter.shortArn
        // returns for the id, else the raw id itself.
        val id = call.name ?: ResourceFormatter.shortArn(call.id) ?: call.id
        // Only the two kinds below open; any other kind, including a snapshot or event child
        // passed back in, fails with a 400 CodedException.
        return when (call.kind) {
            "DB instance" -> browseInstance(client, id, call.region, progress)
            "DB cluster" -> browseCluster(client, id, call.region, progress)
            else -> throw CodedException(400, "An RDS ${call.kind} does not open.")
        }
    }

    private fun browseInstance(
        client: RdsClient, id: String, region: String?, progress: (String) -> Unit,
    ): BrowseResult {
        // Progress is reported before the request is sent, so the caller sees the action even if
        // the call then fails.
        progress("rds:DescribeDBInstances")
        // first() throws if the response lists no instance, so the method never builds attributes
        // from an empty result.
        val db = client.describeDBInstances { it.dbInstanceIdentifier(id) }.dbInstances().first()
        // Some values are pre-formatted. Allocated storage 100 with type gp3 gives "100 GiB gp3",
        // and with no type trim drops the trailing space to leave "100 GiB". A missing endpoint
        // leaves that entry null instead of "null:null".
        val attributes = ResourceFormatter.toNonBlankMap(
            "status" to db.dbInstanceStatus(),
            "engine" to "${db.engine()} ${db.engineVersion()}",
            "class" to db.dbInstanceClass(),
            "endpoint" to db.endpoint()?.let { "${it.address()}:${it.port()}" },
            "storage" to "${db.allocatedStorage()} GiB ${db.storageType() ?: ""}".trim(),
            "multiAZ" to db.multiAZ(),
            "backups" to "${db.backupRetentionPeriod()} days",
            "restorableTo" to db.latestRestorableTime(),
            "encrypted" to db.storageEncrypted(),
            "deletionProtection" to db.deletionProtection(),
            "public" to db.publiclyAccessible(),
            "maintenance" to db.preferredMaintenanceWindow(),
            // Shown only when the values' text lists at least one field.
            "pendingChanges" to db.pendingModifiedValues()?.toString()?.takeIf { it.contains("=") },
            "certificate" to db.caCertificateIdentifier(),
            "performanceInsights" to db.performanceInsightsEnabled(),
        )
        val snapshots = ArrayList<DBSnapshot>()
        // The paginator fetches pages as the loop advances, so progress fires once per page
        // received rather than once in total.
        for (page in client.describeDBSnapshotsPaginator { it.dbInstanceIdentifier(id) }) {
            progress("rds:DescribeDBSnapshots")
            snapshots.addAll(page.dbSnapshots())
        }
        // Newest first, with undated snapshots at the end. The ARN is the child's id when present,
        // otherwise the snapshot identifier.
        val children = snapshots.sortedWith(DbSnapshotTimeComparator()).map { snap ->
            CloudResourceResponse(
                id = snap.dbSnapshotArn() ?: snap.dbSnapshotIdentifier(),
                name = snap.dbSnapshotIdentifier(),
                kind = "snapshot",
                region = region,
                state = snap.status(),
                details = ResourceFormatter.toNonBlankMap(
                    "created" to snap.snapshotCreateTime(),
                    "type" to snap.snapshotType(),
                    "size" to snap.allocatedStorage()?.let { "$it GiB" },
                    "encrypted" to snap.encrypted(),
                ),
            )
        }
        // Events for this instance come before its snapshots.
        val events = listEvents(client, id, SourceType.DB_INSTANCE, region, progress)
        return BrowseResult(attributes, events + children)
    }

    private fun browseCluster(
        client: RdsClient, id: String, region: String?, progress: (String) -> Unit,
    ): BrowseResult {
        progress("rds:DescribeDBClusters")
        // As with instances, first() throws if no cluster comes back.
        val cluster = client.describeDBClusters { it.dbClusterIdentifier(id) }.dbClusters().first()
        // Identifiers of the cluster's writer instances.
        val writerIds: Set<String> = cluster.dbClusterMembers()
            .filter { it.isClusterWriter() }
            .map { it.dbInstanceIdentifier() }
            .toSet()
        // The serverless entry reads "0.5–16 ACU" for a minimum of 0.5 and a maximum of 16. It is
        // null when the cluster has no such configuration.
        val attributes = ResourceFormatter.toNonBlankMap(
            "status" to cluster.status(),
            "engine" to "${cluster.engine()} ${cluster.engineVersion()}",
            "endpoint" to cluster.endpoint(),
            "reader" to cluster.readerEndpoint(),
            "multiAZ" to cluster.multiAZ(),
            "backups" to "${cluster.backupRetentionPeriod()} days",
            "restorableTo" to cluster.latestRestorableTime(),
            "encrypted" to cluster.storageEncrypted(),
            "deletionProtection" to cluster.deletionProtection(),
            // Serverless v2 capacity range.
            "serverless" to cluster.serverlessV2ScalingConfiguration()?.let {
                "${it.minCapacity()}–${it.maxCapacity()} ACU"
            },
        )

        val children = ArrayList<CloudResourceResponse>()
        // Member instances, writers first.
        progress("rds:DescribeDBInstances")
        val members = ArrayList<DBInstance>()
        // Members are found with the db-cluster-id filter on the cluster identifier;
        // dbClusterMembers serves only to decide writer roles. Progress for this lookup is
        // reported once before paging, unlike the per-page reports of the snapshot and event
        // loops.
        for (page in client.describeDBInstancesPaginator {
            it.filters(Filter.builder().name("db-cluster-id").values(id).build())
        }) {
            members.addAll(page.dbInstances())
        }
        // The sort is stable, so writers and readers each keep the API's order. The child kind "DB
        // instance" matches browse's instance branch, so a member can be opened in turn. Its role
        // comes from the same writerIds set that ordered it.
        members.sortedWith(WriterFirstComparator(writerIds)).forEach { member ->
            children.add(
                CloudResourceResponse(
                    id = member.dbInstanceArn() ?: member.dbInstanceIdentifier(),
                    name = member.dbInstanceIdentifier(),
                    kind = "DB instance",
                    region = region,
                    state = member.dbInstanceStatus(),
                    details = ResourceFormatter.toNonBlankMap(
                        "role" to if (writerIds.contains(member.dbInstanceIdentifier())) "writer" else "reader",
                        "class" to member.dbInstanceClass(),
                        "zone" to member.availabilityZone(),
                    ),
                ),
            )
        }

        val snapshots = ArrayList<DBClusterSnapshot>()
        // Cluster snapshots are paged, reported and sorted like instance snapshots, but their
        // details carry no encrypted entry.
        for (page in client.describeDBClusterSnapshotsPaginator { it.dbClusterIdentifier(id) }) {
            progress("rds:DescribeDBClusterSnapshots")
            snapshots.addAll(page.dbClusterSnapshots())
        }
        val clusterSnapshots = snapshots.sortedWith(ClusterSnapshotTimeComparator()).map { snap ->
            CloudResourceResponse(
                id = snap.dbClusterSnapshotArn() ?: snap.dbClusterSnapshotIdentifier(),
                name = snap.dbClusterSnapshotIdentifier(),
                kind = "snapshot",
                region = region,
                state = snap.status(),
                details = ResourceFormatter.toNonBlankMap(
                    "created" to snap.snapshotCreateTime(),
                    "type" to snap.snapshotType(),
                    "size" to snap.allocatedStorage()?.let { "$it GiB" },
                ),
            )
        }

        // Events for the cluster itself sit between the members and the snapshots.
        return BrowseResult(
            attributes,
            children + listEvents(client, id, SourceType.DB_CLUSTER, region, progress) + clusterSnapshots,
        )
    }

    /** Recent RDS events about a resource (last 7 days) as children. */
    private fun listEvents(
        client: RdsClient,
        sourceIdentifier: String,
        sourceType: SourceType,
        region: String?,
        progress: (String) -> Unit,
    ): List<CloudResourceResponse> {
        val events = ArrayList<Event>()
        // Events are limited to the one source identifier and source type given, so an instance's
        // list holds no events about its cluster.
        for (page in client.describeEventsPaginator {
            // Duration is in minutes: 10080 is seven days.
            it.sourceIdentifier(sourceIdentifier).sourceType(sourceType).duration(10080)
        }) {
            progress("rds:DescribeEvents")
            events.addAll(page.events())
        }
        // The id joins the source identifier and the event timestamp with "@". The categories
        // become one string separated by ", ", which is empty when the event lists none.
        return events.sortedWith(EventDateComparator()).map { event ->
            CloudResourceResponse(
                id = "${event.sourceIdentifier()}@${event.date()}",
                name = event.message(),
                kind = "event",
                region = region,
                state = null,
                details = ResourceFormatter.toNonBlankMap(
                    "at" to event.date(),
                    "category" to event.eventCategories().joinToString(),
                ),
            )
        }
    }
}

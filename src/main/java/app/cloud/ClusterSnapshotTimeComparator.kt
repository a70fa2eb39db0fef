/*
 * Orders RDS cluster snapshots newest first by creation time, placing any snapshot without a time
 * last.
 */
package app.cloud

import software.amazon.awssdk.services.rds.model.DBClusterSnapshot

/** Newest cluster snapshots first. */
internal class ClusterSnapshotTimeComparator : java.util.Comparator<DBClusterSnapshot> {
    override fun compare(a: DBClusterSnapshot, b: DBClusterSnapshot): Int =
        compareValues(b.snapshotCreateTime(), a.snapshotCreateTime())
}

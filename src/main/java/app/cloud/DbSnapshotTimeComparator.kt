/*
 * Orders RDS DB snapshots newest first by creation time; a snapshot lacking a time sorts last.
 */
package app.cloud

import software.amazon.awssdk.services.rds.model.DBSnapshot

/** Newest snapshots first. */
internal class DbSnapshotTimeComparator : java.util.Comparator<DBSnapshot> {
    override fun compare(a: DBSnapshot, b: DBSnapshot): Int =
        compareValues(b.snapshotCreateTime(), a.snapshotCreateTime())
}

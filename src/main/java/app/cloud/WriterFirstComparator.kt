/*
 * Puts writers first: the negated membership is false for a writer, false compares below true, and
 * instances of the same role tie.
 */
package app.cloud

import software.amazon.awssdk.services.rds.model.DBInstance

/** Cluster members with the writers first. */
internal class WriterFirstComparator(
    private val writerIds: Set<String>,
) : Comparator<DBInstance> {
    override fun compare(a: DBInstance, b: DBInstance): Int = compareValues(
        !writerIds.contains(a.dbInstanceIdentifier()),
        !writerIds.contains(b.dbInstanceIdentifier()),
    )
}

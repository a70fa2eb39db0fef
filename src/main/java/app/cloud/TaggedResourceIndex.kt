package app.cloud

import com.altatix.cloud.usage.TaggedResource

/**
 * Index of tagged resources for binding a pulled resource to its
 * [TaggedResource] row.
 *
 * Lookup order:
 *   1. the arn as given.
 *   2. (region, extractResourceId(arn)).
 *   3. (region, name).
 * Keys of steps 2 and 3 that are shared by more than one tagged resource are
 * left out of the index.
 */
internal class TaggedResourceIndex(resources: List<TaggedResource>) {

    private val byArn: Map<String, TaggedResource>
    private val byRegionAndKey: Map<Pair<String, String>, TaggedResource>

    init {
        // If arns repeat, associateBy keeps the last resource.
        byArn = resources.associateBy { it.arn }
        val grouped: Map<Pair<String, String>, List<TaggedResource>> =
            resources.groupBy { it.region to extractResourceId(it.arn) }
        // A key shared by several resources is dropped so that lookup never binds to an arbitrary
        // one of them.
        byRegionAndKey = grouped
            .filterValues { it.size == 1 }
            .mapValues { it.value.single() }
    }

    /**
     * A null region is looked up as "", so it only matches resources whose region is "".
     */
    fun find(arn: String, name: String, region: String?): TaggedResource? =
        byArn[arn]
            ?: byRegionAndKey[(region ?: "") to extractResourceId(arn)]
            ?: byRegionAndKey[(region ?: "") to name]

    companion object {
        /** The part of an arn after its last '/', or after its last ':' when it has no '/'. */
        fun extractResourceId(arn: String): String {
            // For example, "a:b:c/x/y" gives "y", and "a:b:db:mydb" gives "mydb".
            val afterSlash = arn.substringAfterLast('/')
            return (if (arn.contains('/')) afterSlash else null)
                ?: arn.substringAfterLast(':')
        }
    }
}

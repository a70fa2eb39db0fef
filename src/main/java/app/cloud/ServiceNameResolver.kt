package app.cloud

/**
 * Chooses which tag identifies the *service* a cloud resource belongs to, and
 * looks up that tag's value on a resource's tags. The resolved value becomes
 * [PulledResource.owner].
 *
 * The tag *key* is chosen once per account — the most populated well-known key
 * across every resource — so every resource owned by the same service lands in
 * the same bucket instead of each resource picking its own tag. Most-populated
 * also makes the choice independent of resource order and tag-map ordering.
 */
object ServiceNameResolver {

    /** Tag keys that conventionally name the owning service, in tie-break priority order. */
    private val serviceKeys = listOf(
        "service", "service-name", "service_name", "servicename",
        "app", "app-name", "app_name", "application", "application-name",
        "app.kubernetes.io/name", "project", "component", "workload",
        "kubernetes.io/service-name",
        "aws:ecs:serviceName",
        "elasticbeanstalk:environment-name",
        "aws:cloudformation:stack-name",
    )

    /**
     * The well-known service tag key most populated across [tagMaps] — i.e. the
     * one that appears on the most resources, counting a key at most once per
     * resource. Returns null when no resource carries any well-known key. Ties
     * break by [serviceKeys] order.
     */
    fun findServiceTagKey(tagMaps: List<Map<String, String>>): String? {
        // Keys match case-insensitively, so "App" and "APP" both count. The map also gives each
        // key its tie-break rank.
        val priority = serviceKeys.withIndex().associate { it.value.lowercase() to it.index }
        // Each key keeps its spelling as found on the resources, so the returned key works with
        // the exact lookup in tagValue. Blank values don't count, and "Service" and "service" are
        // tallied separately.
        val counts = tagMaps
            .flatMap { tags -> tags.filter { it.key.lowercase() in priority && it.value.isNotBlank() }.keys }
            .groupingBy { it }
            .eachCount()
        // Example: [{app=a}, {app=b, service=c}] gives app=2 and service=1, so "app" wins. With
        // [{app=a}, {service=c}] both count 1, and "service" wins by list position.
        return counts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
                .thenBy { priority.getValue(it.key.lowercase()) })
            .firstOrNull()
            ?.key
    }

    /** The [key] tag's trimmed value, or null when [key] is null, absent, or its value is blank. */
    fun tagValue(tags: Map<String, String>, key: String?): String? =
        key?.let { tags[it]?.trim()?.takeIf(String::isNotEmpty) }

    /**
     * The longest of [candidates] that occurs in [text] (case-insensitive), with
     * candidates shorter than four characters ignored.
     */
    fun longestMatch(text: String, candidates: Collection<String>): String? =
        candidates
            .filter { it.length >= 4 && text.contains(it, ignoreCase = true) }
            .maxByOrNull { it.length }
}

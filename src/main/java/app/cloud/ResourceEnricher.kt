package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.usage.HourlySeries
import com.altatix.cloud.usage.PulledResource
import com.altatix.cloud.usage.TaggedResource

/**
 * Turns raw per-service inventories (which know only name/region/kind) into
 * enriched resources — ARN, metric name, tags, and resolved owner.
 */
object ResourceEnricher {

    /**
     * Enrich [resources] and return them with the ECS services found in the
     * usage series added, plus the tag key chosen as the account-wide service tag.
     */
    fun enrichResources(
        resources: List<PulledResource>,
        series: List<Pair<String, HourlySeries>>,
        taggedResources: List<TaggedResource>,
        accountId: String?,
    ): Pair<List<PulledResource>, String?> {
        val index = TaggedResourceIndex(taggedResources)

        // Synthesize a resource per distinct ECS usage series (resource name +
        // region). Series resource names have the form "<cluster>/<service>".
        val ecsResources = series
            .filter { it.first == "ecs" }
            .map { it.second.resource to it.second.region }
            .distinct()
            .map { (name, region) ->
                val cluster = name.substringBefore('/')
                // "prod/api" gives cluster "prod" and service "api". A name without '/' yields the
                // whole name for both.
                val service = name.substringAfter('/')
                // Without an account id no ARN can be built, so the series name is used as both id
                // and ARN.
                val arn = accountId?.let { "arn:aws:ecs:$region:$it:service/$cluster/$service" } ?: name
                PulledResource(
                    service = "ecs",
                    resource = CloudResourceResponse(
                        id = arn,
                        name = service,
                        kind = "ECS service",
                        region = region,
                        state = "active",
                        details = mapOf("cluster" to cluster)
                    ),
                    arn = arn,
                    metricName = name,
                )
            }

        // Attach the resolved ARN, metric name, and tags to each resource.
        val merged = (resources + ecsResources).map { resource ->
            val lookup = resource.arn ?: resource.resource.id
            // A known ARN is preferred over the id as the lookup key.
            val tagged = index.find(lookup, resource.resource.name, resource.resource.region)
            // An id counts as an ARN only when it starts with "arn:". If neither the resource nor
            // the index supplies one, arn stays null.
            val arn = resource.arn ?: tagged?.arn ?: resource.resource.id.takeIf { it.startsWith("arn:") }
            // Tags come only from the index match. An unmatched resource gets an empty map, which
            // replaces any tags it had.
            resource.copy(
                arn = arn,
                metricName = resource.metricName ?: UsageTargets.metricNameFor(resource.service, resource.resource),
                tags = tagged?.tags ?: emptyMap(),
            )
        }

        // Settle the tag key once for the whole account, from the enriched
        // inventory, so every resource groups by the same tag. The most
        // populated well-known key is used.
        val accountTagKey = ServiceNameResolver.findServiceTagKey(merged.map { it.tags })

        // Resolve each resource's owning service from the account-settled tag,
        // falling back to the name of an ECS service resource.
        val withOwners = merged.map { resource ->
            val owner = ServiceNameResolver.tagValue(resource.tags, accountTagKey)
                ?: if (resource.resource.kind == "ECS service") resource.resource.name else null
            // A tag value takes precedence over the ECS service name.
            resource.copy(owner = owner)
        }

        // Resources still without an owner take the longest known owner name
        // contained in their resource name.
        val tagOwnerHints = withOwners.mapNotNull { it.owner }.toSet()
        // This needs a second pass because the hints must include every owner found above, ECS
        // names included. A resource whose name contains no hint keeps a null owner. Example: with
        // hints "orders" and "orders-api", "orders-api-queue" gets "orders-api".
        val resolved = withOwners.map { resource ->
            if (resource.owner != null) {
                resource
            } else {
                resource.copy(
                    owner = ServiceNameResolver.longestMatch(resource.resource.name, tagOwnerHints)
                )
            }
        }
        // The key is null when no resource carries a well-known service tag with a non-blank
        // value.
        return resolved to accountTagKey
    }
}

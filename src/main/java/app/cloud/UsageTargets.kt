package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.usage.UsageTarget

/**
 * The services and resource kinds the pull keeps metrics for, each with its signals and the strategy that names a
 * resource in the metrics. A resource whose service and kind match no target has no utilization curve.
 */
internal object UsageTargets {
    /** The metered services, with the kinds, signals and naming strategy of each. */
    val targets: List<UsageTarget> = listOf(
        UsageTarget("rds", setOf("DB instance"), listOf("rds.cpu_pct", "rds.connections"), ResourceIdStrategy.ByName),
        UsageTarget("elasticache", setOf("cache cluster"),
            listOf("cache.cpu_pct", "cache.memory_pct", "cache.connections", "cache.hits", "cache.misses"),
            ResourceIdStrategy.ByName),
        UsageTarget("ec2", setOf("EC2 instance"), listOf("ec2.cpu_pct"), ResourceIdStrategy.ById),
        UsageTarget("ecs", setOf("ECS cluster"), listOf("ecs.cpu_pct", "ecs.memory_pct"), ResourceIdStrategy.EcsServices),
        UsageTarget("elb", setOf("load balancer"), listOf("lb.requests"), ResourceIdStrategy.ApplicationLoadBalancer),
        UsageTarget("dynamodb", setOf("table"), listOf("dynamodb.read_units", "dynamodb.write_units"), ResourceIdStrategy.ByName),
        UsageTarget("lambda", setOf("function"), listOf("lambda.invocations"), ResourceIdStrategy.ByName),
        UsageTarget("sqs", setOf("queue", "FIFO queue"), listOf("sqs.sent"), ResourceIdStrategy.ByName),
    )

    /** The target for this service whose kinds include the resource's kind, or null. */
    fun findTarget(service: String, resource: CloudResourceResponse): UsageTarget? = targets.find { it.service == service && resource.kind in it.kinds }

    /** The resource's name in the metrics, resolved through its target's strategy, or null when no target matches. */
    fun metricNameFor(service: String, resource: CloudResourceResponse): String? = findTarget(service, resource)?.metricName?.resolve(resource.id, resource.name)
}

/*
 * Holds a fixed, ordered list of table and view entries and looks them up by name. Each entry is a
 * name, a group label and a one-line description. UsageDatabase walks this list to build its
 * listing and drops any entry that sqlite_master does not report as a table or view, so the
 * listing keeps this order. Its readRows goes through findTable, so only names in this list are
 * ever quoted into a statement.
 */
package app.cloud

import com.altatix.cloud.usage.UsageTableInfo

/**
 * The tables and views of the pulled database that can be listed and browsed, grouped. The listing only filters
 * this registry through what the database actually contains.
 */
internal object UsageTables {
    /** The tables and views, in listing order: the cross-kind views, the per-kind metrics, the pulled tables, the bill, the findings. */
    val tables = listOf(
        UsageTableInfo("resource_info", "Across kinds",
            "Every pulled resource with its owner, size, engine, zone and tags as columns"),
        UsageTableInfo("utilization", "Across kinds",
            "A resource's day, any kind: CPU average and peak, memory peak, activity. Rank it to find the least used"),
        UsageTableInfo("rds_metrics", "Metrics by kind", "An RDS DB instance's hour: CPU, connections, memory, storage, latency, load"),
        UsageTableInfo("cache_metrics", "Metrics by kind", "An ElastiCache (Redis, Valkey, Memcached) node's hour: CPU, memory, connections, hits, misses"),
        UsageTableInfo("sqs_metrics", "Metrics by kind", "An SQS queue's hour: sent, received, waiting, oldest message"),
        UsageTableInfo("lambda_metrics", "Metrics by kind", "A Lambda function's hour: invocations, errors, throttles, p99 duration"),
        UsageTableInfo("lb_metrics", "Metrics by kind", "A load balancer's hour: requests, 4xx and 5xx, p99 response time"),
        UsageTableInfo("dynamodb_metrics", "Metrics by kind", "A DynamoDB table's hour: read and write units consumed"),
        UsageTableInfo("ec2_metrics", "Metrics by kind", "An EC2 instance's hour: CPU"),
        UsageTableInfo("ecs_metrics", "Metrics by kind", "An ECS service's hour: CPU and memory"),
        UsageTableInfo("resources", "Pulled", "A resource the inventory listed: its owner, ARN, tags and facts as JSON"),
        UsageTableInfo("tags", "Pulled", "One tag of one resource: filter or group by any tag"),
        UsageTableInfo("metrics", "Pulled", "One hour of one signal of one resource: what the views above pivot"),
        UsageTableInfo("usage_daily", "Pulled", "One day of one signal of one resource, folded from the hours"),
        UsageTableInfo("usage", "Pulled", "One signal of one resource over the window: average, peak, total"),
        UsageTableInfo("pulls", "Pulled", "One pull of a connection: when, what it called, what it could not read"),
        UsageTableInfo("costs", "Bill", "One day and service of an account's bill"),
        UsageTableInfo("forecasts", "Bill", "An account's forecast for the month"),
        UsageTableInfo("findings", "Findings", "A resource worth a look: idle, stopped or underused, and why"),
    )

    /**
     * Compares names exactly and case-sensitively, scanning in list order and returning the first
     * match. An unlisted name gives null, which readRows turns into a UsageQueryException before
     * any connection is opened. For example, "Costs" finds nothing, while "costs" finds the Bill
     * entry.
     */
    fun findTable(name: String): UsageTableInfo? = tables.find { it.name == name }
}

/*
 * Declares the cloud-usage SQLite database: schema version 6 with ten tables, plus named read-only
 * views kept as SQL strings. `createViews` replaces each view in one write, so it has to run
 * against a database whose `metrics` and `resources` tables carry the columns the strings read.
 * The per-service metric views and `utilization` read `metrics` rows and LEFT JOIN each to its
 * `resources` row. A metric with no matching resource still shows up, with null account, owner and
 * name.
 */
package app.cloud

import com.altatix.sqlite.SqliteDatabase

object CloudUsageSchema {
    /**
     * The views below read columns from tables named `metrics` and `resources` by name. Renaming
     * or dropping those columns in the table definitions breaks the views the next time
     * `createViews` runs.
     */
    val schema = SqliteDatabase.Schema(
        version = 6,
        tables = listOf(
            PullTable,
            ResourceTable,
            MetricTable,
            UsageDailyTable,
            UsageTable,
            CostTable,
            ForecastTable,
            FindingTable,
            TagTable,
            PriceTable,
        ),
        name = "cloudusage",
    )

    /** A metric row's resource: same connection, region and service, named in the metrics as the row is. */
    private const val RESOURCE_JOIN =
        "LEFT JOIN resources r ON r.connection = m.connection AND r.region = m.region AND r.service = m.service AND r.metric_name = m.resource"

    /**
     * The views the SQL tool names, by name, each a SELECT over the tables above. They are laid anew on every
     * open (see [createViews]), so they always match this build's tables.
     */
    val views: Map<String, String> = linkedMapOf(
        "resource_info" to
            "SELECT connection, account, region, owner, service, kind, name, id, arn, state, " +
            "COALESCE(size, json_extract(details, '\$.class'), json_extract(details, '\$.nodeType'), json_extract(details, '\$.type')) AS size, " +
            "json_extract(details, '\$.engine') AS engine, json_extract(details, '\$.version') AS version, " +
            "json_extract(details, '\$.zone') AS zone, json_extract(details, '\$.vpc') AS vpc, " +
            "json_extract(details, '\$.multiAZ') AS multi_az, json_extract(details, '\$.created') AS created, tags, details " +
            "FROM resources",
        "utilization" to
            "SELECT m.connection, r.account, m.region, r.owner, " +
            "CASE m.service WHEN 'rds' THEN 'RDS' WHEN 'elasticache' THEN 'ElastiCache' WHEN 'ecs' THEN 'ECS service' " +
            "WHEN 'ec2' THEN 'EC2' WHEN 'elb' THEN 'Load balancer' WHEN 'lambda' THEN 'Lambda' WHEN 'sqs' THEN 'SQS' " +
            "WHEN 'dynamodb' THEN 'DynamoDB' ELSE m.service END AS kind, " +
            "m.service, m.resource, r.name, m.day, CAST(strftime('%s', m.day) AS INTEGER) * 1000 AS at, " +
            "AVG(CASE WHEN m.signal LIKE '%.cpu_pct' THEN m.value END) AS cpu_avg_pct, " +
            "MAX(CASE WHEN m.signal LIKE '%.cpu_pct' THEN m.value END) AS cpu_peak_pct, " +
            "MAX(CASE WHEN m.signal LIKE '%.memory_pct' THEN m.value END) AS memory_peak_pct, " +
            "CASE m.service WHEN 'rds' THEN MAX(CASE WHEN m.signal = 'rds.connections' THEN m.value END) " +
            "ELSE SUM(CASE WHEN m.signal IN ('cache.hits', 'cache.misses', 'lb.requests', 'lambda.invocations', 'sqs.sent', " +
            "'dynamodb.read_units', 'dynamodb.write_units') THEN m.value END) END AS activity, " +
            "CASE m.service WHEN 'rds' THEN 'peak connections' WHEN 'elasticache' THEN 'hits and misses' WHEN 'elb' THEN 'requests' " +
            "WHEN 'lambda' THEN 'invocations' WHEN 'sqs' THEN 'messages sent' WHEN 'dynamodb' THEN 'capacity units' END AS activity_unit " +
            "FROM metrics m $RESOURCE_JOIN " +
            "GROUP BY m.connection, m.region, m.service, m.resource, m.day",
        "rds_metrics" to metricsView(
            "rds", "db_instance", "",
            "cpu_pct" to "rds.cpu_pct", "connections" to "rds.connections", "freeable_memory_mib" to "rds.freeable_memory",
            "free_storage_gib" to "rds.free_storage", "read_latency_ms" to "rds.read_latency",
            "write_latency_ms" to "rds.write_latency", "db_load_sessions" to "rds.load",
        ),
        "cache_metrics" to metricsView(
            "elasticache", "cache_cluster", ", json_extract(r.details, '\$.replicationGroup') AS replication_group",
            "engine_cpu_pct" to "cache.cpu_pct", "memory_used_pct" to "cache.memory_pct", "connections" to "cache.connections",
            "hits" to "cache.hits", "misses" to "cache.misses", "network_in_mib" to "cache.network_in",
        ),
        "sqs_metrics" to metricsView(
            "sqs", "queue", "",
            "sent" to "sqs.sent", "received" to "sqs.received", "waiting" to "sqs.visible", "oldest_age_s" to "sqs.oldest_age",
        ),
        "lambda_metrics" to metricsView(
            "lambda", "function_name", "",
            "invocations" to "lambda.invocations", "errors" to "lambda.errors", "throttles" to "lambda.throttles",
            "duration_p99_ms" to "lambda.duration_p99", "concurrent" to "lambda.concurrent",
        ),
        "lb_metrics" to metricsView(
            "elb", "load_balancer", "",
            "requests" to "lb.requests", "target_5xx" to "lb.target_5xx", "lb_5xx" to "lb.elb_5xx",
            "target_4xx" to "lb.target_4xx", "response_time_p99_ms" to "lb.response_time_p99",
        ),
        "dynamodb_metrics" to metricsView(
            "dynamodb", "table_name", "",
            "read_units" to "dynamodb.read_units", "write_units" to "dynamodb.write_units",
        ),
        "ec2_metrics" to metricsView("ec2", "instance_id", "", "cpu_pct" to "ec2.cpu_pct"),
        "ecs_metrics" to metricsView("ecs", "service", "", "cpu_pct" to "ecs.cpu_pct", "memory_pct" to "ecs.memory_pct"),
    )

    /** Drops and creates every view in [views]. */
    fun createViews(database: SqliteDatabase) {
        // Every drop and create runs inside one `write` block. No view selects from another view,
        // so their order in the `linkedMapOf` does not matter.
        database.write {
            // In `utilization`, rows group by resource and day. For `rds`, `activity` is the peak
            // of `rds.connections`. Every other service sums whichever listed counters it has, and
            // the sum is null when it has none (`ec2`, `ecs`). The per-service views come from
            // `metricsView`, and `ec2_metrics` shows what it builds: `... m.resource AS
            // instance_id, r.name, m.at, m.hour, m.day, MAX(CASE WHEN m.signal = 'ec2.cpu_pct'
            // THEN m.value END) AS cpu_pct FROM metrics m LEFT JOIN resources r ... WHERE
            // m.service = 'ec2' GROUP BY m.connection, m.region, m.resource, m.at`. This yields
            // one row per instance and timestamp.
            for ((name, select) in views) {
                // `IF EXISTS` keeps the first open from failing, when no view exists yet. Dropping
                // first is needed because SQLite rejects CREATE VIEW for a name already in use, so
                // an edited SELECT could not otherwise replace the stored one.
                exec("DROP VIEW IF EXISTS $name")
                // The name and SELECT are spliced into the statement as plain text. Each SELECT
                // must therefore be complete SQL with no bound parameters, and each view name must
                // be a valid SQL identifier.
                exec("CREATE VIEW $name AS $select")
            }
        }
    }

    /**
     * One kind's hourly metrics pivoted to a column per signal, a row per resource and hour, with the resource's
     * name, owner and account; [extra] adds columns after the name.
     */
    private fun metricsView(service: String, resourceColumn: String, extra: String, vararg columns: Pair<String, String>): String =
        "SELECT m.connection, r.account, m.region, r.owner, m.resource AS $resourceColumn, r.name$extra, m.at, m.hour, m.day, " +
            columns.joinToString(", ") { (column, signal) -> "MAX(CASE WHEN m.signal = '$signal' THEN m.value END) AS $column" } +
            " FROM metrics m $RESOURCE_JOIN WHERE m.service = '$service' GROUP BY m.connection, m.region, m.resource, m.at"
}

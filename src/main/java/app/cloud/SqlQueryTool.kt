/*
 * Lets the model run one read-only SQL statement over the pulled usage database and read back one
 * page of the result as pipe-separated text. execute reads `sql` and an optional `page` from the
 * JSON arguments, passes both to UsageService.queryRows, and turns the returned columns, rows,
 * total and `more` flag into a table with a paging footer. A failing statement comes back as a
 * ToolException whose hint sends the model back to the table list in `description`. The schema and
 * description are what the model reads to write its query, so they must match the tables and views
 * the database exposes.
 */
package app.cloud

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Runs one SQL statement the model writes against the local database the pull
 * wrote, and answers with one page of its rows as a small readable table rather
 * than a blob of JSON.
 */
class SqlQueryTool(private val database: UsageService) : AgentTool {

    override val name = "cloud_usage_sql"

    override val title = "Querying the pulled usage"

    /**
     * This text is the model's only guide to the tables, views, columns, units and time handling,
     * so a column renamed in the database must be renamed here too, or the model will write
     * queries that fail.
     */
    override val description =
        "Run one SQLite SELECT (or WITH … SELECT) over the local database Cloud → Cost pulls into. Read-only; never calls the cloud.\n" +
        "Answers 100 rows a page; ask for the next with page. Tables and views (each holds every connection's latest pull):\n" +
        "- resources(connection, account, region, service, kind, id, name, state, details JSON, pulled_at ms, arn, metric_name,\n" +
        "  owner, tags JSON, size, nodes, hourly_usd): every resource listed. `owner` is the person's own service it belongs to\n" +
        "  (service-checkout), from the account's service tag or else its name; NULL when neither says. A database, cache or\n" +
        "  instance has `size` (db.t4g.small, cache.t3.micro ×`nodes`) and `hourly_usd`, its on-demand price for all its nodes\n" +
        "  from AWS's price list (× 730 is a month); NULL when not priced. A month's cost by owner:\n" +
        "  `SELECT owner, ROUND(SUM(hourly_usd) * 730, 2) FROM resources GROUP BY owner`.\n" +
        "- resource_info(connection, account, region, owner, service, kind, name, id, arn, state, size, engine, version, zone,\n" +
        "  vpc, multi_az, created, tags, details): the same with its facts as columns. Start here for \"what does X run on\".\n" +
        "- tags(connection, account, region, service, resource, name, owner, key, value): one row per tag.\n" +
        "  service: rds, elasticache, ec2, elb, dynamodb, lambda, sqs, s3, ecs, eks, sns, logs… kind: 'DB instance', 'cache cluster',\n" +
        "  'replication group', 'EC2 instance', 'load balancer', 'table', 'function', 'queue'… details has nodeType, class, engine, type…\n" +
        "- usage(connection, region, service, resource, signal, label, unit, stat, days, average, peak, total, from_at ms, to_at ms): one signal of one\n" +
        "  resource over the last pull's window [from_at, to_at], from daily points. resource is as CloudWatch names it (RDS identifier, cache cluster id,\n" +
        "  EC2 instance id, 'app/name/id' for a load balancer). Signals: rds.cpu_pct, rds.connections, cache.cpu_pct,\n" +
        "  cache.memory_pct, cache.connections, cache.hits, cache.misses, ec2.cpu_pct, lb.requests, dynamodb.read_units,\n" +
        "  dynamodb.write_units, lambda.invocations, sqs.sent. peak is the largest daily value (a daily average for a % signal).\n" +
        "- metrics(connection, region, service, resource, signal, label, unit, stat, at ms, hour 'YYYY-MM-DD HH:00:00' UTC, day 'YYYY-MM-DD', value):\n" +
        "  every catalog signal of each resource, one row an hour. Pivoted views, a row per resource and hour:\n" +
        "  Every view also has `name` (the resource's name) after its resource column, and `owner` and `account` to group\n" +
        "  or narrow by: one query spans every account and connection pulled.\n" +
        "  rds_metrics(connection, account, region, owner, db_instance, at, hour, day, cpu_pct, connections, freeable_memory_mib, free_storage_gib,\n" +
        "    read_latency_ms, write_latency_ms, db_load_sessions);\n" +
        "  cache_metrics(connection, account, region, owner, cache_cluster, replication_group, at, hour, day, engine_cpu_pct, memory_used_pct, connections,\n" +
        "    hits, misses, network_in_mib);\n" +
        "  sqs_metrics(connection, account, region, owner, queue, at, hour, day, sent, received, waiting, oldest_age_s);\n" +
        "  lambda_metrics(connection, account, region, owner, function_name, at, hour, day, invocations, errors, throttles, duration_p99_ms, concurrent);\n" +
        "  lb_metrics(connection, account, region, owner, load_balancer, at, hour, day, requests, target_5xx, lb_5xx, target_4xx, response_time_p99_ms);\n" +
        "  dynamodb_metrics(connection, account, region, owner, table_name, at, hour, day, read_units, write_units); ec2_metrics(connection, account, region, owner, instance_id, at, hour, day, cpu_pct).\n" +
        "  ecs_metrics(connection, account, region, owner, service 'cluster/service', at, hour, day, cpu_pct, memory_pct).\n" +
        "- utilization(connection, account, region, owner, kind 'RDS'|'ElastiCache'|'ECS service'|'EC2'|'Load balancer'|'Lambda'|'SQS'|'DynamoDB',\n" +
        "  service, resource, name, day, at, cpu_avg_pct, cpu_peak_pct, memory_peak_pct, activity, activity_unit): every kind side by\n" +
        "  side, a row per resource and day. The least used over a window ranks here.\n" +
        "  NULL where nothing was published that hour (counts are published only when something happened).\n" +
        "  Times are UTC. The last 7 days: `WHERE hour >= datetime('now', '-7 days')` (or `\"at\" >= (unixepoch() - 7 * 86400) * 1000`);\n" +
        "  the last 30: '-30 days'. Each pull refills the window it read and keeps older hours, so history can be longer than one pull.\n" +
        "- usage_daily(connection, region, service, resource, signal, label, unit, stat, day 'YYYY-MM-DD', at ms of the day's start, value): the hours folded into days.\n" +
        "- costs(account, connection, day 'YYYY-MM-DD', at ms of the day's start, service, amount, currency): unblended cost per day and service, from the\n" +
        "  first of last month to the pull's day. service as the bill names it ('Amazon Relational Database Service').\n" +
        "- forecasts(account, connection, month 'YYYY-MM', amount, currency, low, high): the whole month's forecast.\n" +
        "- findings(connection, region, service, kind, resource, name, verdict 'idle'|'stopped'|'underused'|'in-use', rule, evidence, confidence,\n" +
        "  peak_pct, size, nodes, hourly_usd): peak_pct is its busiest day's CPU (a cache's CPU or memory) in percent.\n" +
        "- prices(service, region, size, engine, multi_az, hourly_usd, read_at ms): on-demand US dollars an hour of one\n" +
        "  instance or node, from the price list.\n" +
        "- pulls(id, connection, connection_name, provider, account, started_at ms, finished_at ms, state, days, regions JSON, calls JSON, notes JSON)."

    /**
     * Only `sql` is required; `page` may be left out, and execute then treats it as 0.
     */
    override val schema = JsonObjectSchema.builder()
        .addStringProperty("sql", "One SELECT or WITH statement.")
        .addIntegerProperty("page", "The page of rows, from 0 (the default).")
        .required("sql")
        .build()

    /**
     * Reads the arguments, runs the query, and builds the text answer in one pass; nothing is kept
     * between calls, so each page is a fresh query.
     */
    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Without `sql` the call fails at once with no hint, before the database is touched.
        val sql = args.stringArg("sql")
            ?: throw ToolException("sql is required.", null)
        // The page number goes to queryRows unchanged; any limit on it is left to queryRows.
        val page = args.intArg("page") ?: 0

        // Only UsageQueryException is caught here; any other exception from queryRows passes
        // through this method unchanged.
        val rows = try {
            database.queryRows(sql, page)
        } catch (error: UsageQueryException) {
            // The database's own message goes back to the model so it can correct the statement,
            // with a fixed text when the message is null.
            throw ToolException(
                error.message ?: "The statement did not run.",
                "fix the statement: the tables are in this tool's description.",
            )
        }

        // Ceiling division by the page size. For example, 250 rows gives (250 + 99) / 100 = 3
        // pages (0, 1, 2), 200 rows gives 2, and 0 rows gives 0.
        val pages = (rows.total + PAGE_SIZE - 1) / PAGE_SIZE
        val listing = buildString {
            // The header line lists the column names in query order, joined by the same " | "
            // separator as the rows.
            append(rows.columns.joinToString(" | ")); append('\n')
            for (row in rows.rows) {
                // A null cell prints as NULL so that it reads differently from an empty string.
                append(row.joinToString(" | ") { it ?: "NULL" }); append('\n')
            }
            // The "+" marks the total as a lower bound when `more` is set. The page count is
            // raised to at least 1 so an empty result reads "page 0 of 1" rather than "of 0".
            append("\n${rows.total}${if (rows.more) "+" else ""} rows; this is page $page of ${pages.coerceAtLeast(1)} (pages from 0).")
            // The hint appears only when a later page exists: with 3 pages, page 1 points to page
            // 2, and page 2 adds nothing because 3 < 3 is false.
            if (page + 1 < pages) append(" Ask for page ${page + 1} for more.")
            // With `more` set the total has been capped, so the page count above is also too low
            // and the model is asked to narrow the query.
            if (rows.more) append(" Counting stopped at 100000 rows: narrow the query.")
        }
        // The short summary leaves out the "+" and the paging, giving only the counted total.
        return ToolOutcome(listing, "${rows.total} rows")
    }

    private companion object {
        /**
         * Used only to compute the page count in the footer, so it must match the 100 rows a page
         * that the description promises and that queryRows returns.
         */
        const val PAGE_SIZE = 100
    }
}

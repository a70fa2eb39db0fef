package app.cloud

import com.altatix.cloud.metrics.GcpMetric
import com.altatix.cloud.metrics.Signal

/**
 * The Google Cloud Monitoring metrics offered as signals, grouped by
 * traffic, errors, latency and load.
 */
object GcpSignalCatalog : SignalCatalog {

    /**
     * Arguments are positional. After stat come aligner, unit and icon, all strings, so a
     * swapped pair still compiles. Every signal gets provider "gcp". scale defaults to 1.0, and
     * reducer and filter default to null.
     */
    private fun s(id: String, label: String, kind: String, metricType: String, resourceLabel: String,
                  stat: String, aligner: String, unit: String, icon: String,
                  reducer: String? = null, filter: String? = null,
                  scale: Double = 1.0, detail: String? = null) = Signal(
        id, label, kind, unit, icon, stat,
        GcpMetric(metricType, resourceLabel, aligner, reducer, filter),
        "gcp", scale, detail,
    )

    /**
     * The error signals reuse the traffic metric types and differ only by filter, so run.5xx and
     * run.4xx count subsets of run.requests. The two p99 latency signals align with ALIGN_DELTA
     * and then reduce with REDUCE_PERCENTILE_99. The percent signals raise scale to 100.0, and
     * every other signal keeps 1.0. The sql and gce signals, and memorystore.memory_pct, leave the
     * reducer null. The id prefixes gce and glb are the names aliases lists below.
     */
    override val signals: List<Signal> = listOf(
        // traffic: published only while it moves
        s("run.requests", "Requests", "traffic", "run.googleapis.com/request_count", "service_name", "Sum", "ALIGN_DELTA", "requests", "gcpcloudrun", "REDUCE_SUM", detail = "published only while it is used"),
        s("functions.executions", "Executions", "traffic", "cloudfunctions.googleapis.com/function/execution_count", "function_name", "Sum", "ALIGN_DELTA", "executions", "gcpcloudfunctions", "REDUCE_SUM", detail = "published only while it is used"),
        s("glb.requests", "Requests", "traffic", "loadbalancing.googleapis.com/https/request_count", "url_map_name", "Sum", "ALIGN_DELTA", "requests", "gcploadbalancing", "REDUCE_SUM", detail = "published only while it is used"),
        s("pubsub.published", "Messages published", "traffic", "pubsub.googleapis.com/topic/send_message_operation_count", "topic_id", "Sum", "ALIGN_DELTA", "messages", "gcppubsub", "REDUCE_SUM", detail = "published only while it is used"),
        // errors: absent when none happened, so "no line" must not read as healthy
        s("run.5xx", "5XX", "errors", "run.googleapis.com/request_count", "service_name", "Sum", "ALIGN_DELTA", "responses", "gcpcloudrun", "REDUCE_SUM",
            filter = """metric.labels.response_code_class = "5xx"""", detail = "published only when one happened: no line means none in the window"),
        s("run.4xx", "4XX", "errors", "run.googleapis.com/request_count", "service_name", "Sum", "ALIGN_DELTA", "responses", "gcpcloudrun", "REDUCE_SUM",
            filter = """metric.labels.response_code_class = "4xx"""", detail = "published only when one happened: no line means none in the window"),
        s("functions.errors", "Failed executions", "errors", "cloudfunctions.googleapis.com/function/execution_count", "function_name", "Sum", "ALIGN_DELTA", "executions", "gcpcloudfunctions", "REDUCE_SUM",
            filter = """NOT metric.labels.status = "ok"""", detail = "published only when one happened: no line means none in the window"),
        // latency
        s("run.latency_p99", "Latency p99", "latency", "run.googleapis.com/request_latencies", "service_name", "p99", "ALIGN_DELTA", "ms", "gcpcloudrun", "REDUCE_PERCENTILE_99", detail = "published only while it is used"),
        s("glb.latency_p99", "Latency p99", "latency", "loadbalancing.googleapis.com/https/total_latencies", "url_map_name", "p99", "ALIGN_DELTA", "ms", "gcploadbalancing", "REDUCE_PERCENTILE_99", detail = "published only while it is used"),
        // load
        s("run.instances", "Instances", "load", "run.googleapis.com/container/instance_count", "service_name", "Average", "ALIGN_MEAN", "instances", "gcpcloudrun", "REDUCE_SUM"),
        s("sql.cpu_pct", "CPU utilization", "load", "cloudsql.googleapis.com/database/cpu/utilization", "database_id", "Average", "ALIGN_MEAN", "%", "gcpcloudsql", scale = 100.0),
        s("sql.memory_pct", "Memory utilization", "load", "cloudsql.googleapis.com/database/memory/utilization", "database_id", "Average", "ALIGN_MEAN", "%", "gcpcloudsql", scale = 100.0),
        s("sql.disk_pct", "Disk utilization", "load", "cloudsql.googleapis.com/database/disk/utilization", "database_id", "Maximum", "ALIGN_MAX", "%", "gcpcloudsql", scale = 100.0),
        s("sql.connections", "Connections", "load", "cloudsql.googleapis.com/database/network/connections", "database_id", "Average", "ALIGN_MEAN", "connections", "gcpcloudsql"),
        s("gce.cpu_pct", "CPU utilization", "load", "compute.googleapis.com/instance/cpu/utilization", "instance_id", "Average", "ALIGN_MEAN", "%", "gcpcomputeengine", scale = 100.0),
        s("memorystore.memory_pct", "Memory used", "load", "redis.googleapis.com/stats/memory/usage_ratio", "instance_id", "Maximum", "ALIGN_MAX", "%", "gcpmemorystore", scale = 100.0),
        s("pubsub.undelivered", "Messages waiting", "load", "pubsub.googleapis.com/subscription/num_undelivered_messages", "subscription_id", "Maximum", "ALIGN_MAX", "messages", "gcppubsub"),
    )

    // "compute" maps to the gce signals, "loadbalancing" to the glb ones
    override val aliases: Map<String, List<String>> = mapOf(
        "compute" to listOf("gce"),
        "loadbalancing" to listOf("glb"),
    )
}

/*
 * Declares the AWS side of a SignalCatalog: a fixed map from AWS service keys to the resource-type
 * prefixes they cover, and a fixed list of CloudWatch-backed signals whose ids start with those
 * prefixes, such as "lb.requests" under both "elb" and "elbv2". Every entry goes through the
 * private signal helper. That helper packs the namespace, metric name, dimension names, optional
 * region and fixed dimensions into an AwsMetric, then wraps it in a Signal tagged "aws" with its
 * statistic, unit, scale and note. Both collections are read-only and are built once, when the
 * object is first used.
 */
package app.cloud

import com.altatix.cloud.metrics.AwsMetric
import com.altatix.cloud.metrics.Signal

/**
 * The CloudWatch signals offered for AWS resources, and the resource types each
 * AWS service key covers.
 */
object AwsSignalCatalog : SignalCatalog {

    /** AWS service key to the resource types it covers. */
    override val aliases = mapOf(
        "elb" to listOf("lb"),
        "elbv2" to listOf("lb"),
        "apigateway" to listOf("apigateway", "apigatewayv2"),
        "elasticache" to listOf("cache"),
    )

    override val signals = listOf(
        // Traffic.
        signal("lb.requests", "Requests", "traffic", "AWS/ApplicationELB", "RequestCount",
            "Sum", listOf("LoadBalancer"), "requests", "awselb", note = "published only while it is used",
        ),
        signal(
            "apigateway.requests", "Requests", "traffic", "AWS/ApiGateway", "Count", "Sum",
            listOf("ApiName"), "requests", "awsapigateway", note = "published only while it is used",
        ),
        signal(
            "apigatewayv2.requests", "Requests", "traffic", "AWS/ApiGateway", "Count", "Sum",
            listOf("ApiId"), "requests", "awsapigateway", note = "published only while it is used",
        ),
        signal(
            "lambda.invocations", "Invocations", "traffic", "AWS/Lambda", "Invocations", "Sum",
            listOf("FunctionName"), "invocations", "awslambda", note = "published only for a function invoked in the window",
        ),
        // CloudFront is queried in us-east-1 with the Region dimension fixed to Global.
        signal(
            "cloudfront.requests", "Requests", "traffic", "AWS/CloudFront",
            "Requests", "Sum", listOf("DistributionId", "Region"), "requests",
            "awscloudfront", region = "us-east-1", fixedDimensions = mapOf("Region" to "Global"),
            note = "published only while it is used",
        ),
        signal("sqs.sent", "Messages sent", "traffic", "AWS/SQS", "NumberOfMessagesSent", "Sum",
            listOf("QueueName"), "messages", "awssqs", note = "SQS stops publishing a queue idle for six hours"),
        signal(
            "sqs.received", "Messages received", "traffic", "AWS/SQS",
            "NumberOfMessagesReceived", "Sum", listOf("QueueName"), "messages",
            "awssqs", note = "SQS stops publishing a queue idle for six hours",
        ),

        // Errors.
        signal(
            "lb.target_5xx", "Target 5XX", "errors", "AWS/ApplicationELB",
            "HTTPCode_Target_5XX_Count", "Sum", listOf("LoadBalancer"), "responses",
            "awselb", note = "published only when one happened: no line means none in the window",
        ),
        signal(
            "lb.elb_5xx", "Load balancer 5XX", "errors", "AWS/ApplicationELB",
            "HTTPCode_ELB_5XX_Count", "Sum", listOf("LoadBalancer"), "responses", "awselb",
            note = "published only when one happened: no line means none in the window",
        ),
        signal(
            "lb.target_4xx", "Target 4XX", "errors", "AWS/ApplicationELB",
            "HTTPCode_Target_4XX_Count", "Sum", listOf("LoadBalancer"), "responses", "awselb",
            note = "published only when one happened: no line means none in the window",
        ),
        signal("apigateway.5xx", "5XX", "errors", "AWS/ApiGateway", "5XXError", "Sum",
            listOf("ApiName"), "responses", "awsapigateway", note = "published only while it is used"),
        signal("apigateway.4xx", "4XX", "errors", "AWS/ApiGateway", "4XXError", "Sum",
            listOf("ApiName"), "responses", "awsapigateway", note = "published only while it is used"),
        signal("lambda.errors", "Errors", "errors", "AWS/Lambda", "Errors", "Sum",
            listOf("FunctionName"), "errors", "awslambda", note = "published only while it is used"),
        signal("lambda.throttles", "Throttles", "errors", "AWS/Lambda", "Throttles", "Sum",
            listOf("FunctionName"), "throttles", "awslambda", note = "published only while it is used"),

        // Latency, as p99.
        signal("lb.response_time_p99", "Response time p99", "latency", "AWS/ApplicationELB",
            "TargetResponseTime", "p99", listOf("LoadBalancer"), "ms", "awselb", 1000.0,
            note = "published only while it is used"),
        signal(
            "apigateway.latency_p99", "Latency p99", "latency", "AWS/ApiGateway", "Latency",
            "p99", listOf("ApiName"), "ms", "awsapigateway", note = "published only while it is used",
        ),
        signal(
            "lambda.duration_p99", "Duration p99", "latency", "AWS/Lambda", "Duration", "p99",
            listOf("FunctionName"), "ms", "awslambda", note = "published only while it is used",
        ),

        // RDS latency comes in seconds and is scaled to milliseconds.
        signal("rds.read_latency", "Read latency", "latency", "AWS/RDS", "ReadLatency", "Average",
            listOf("DBInstanceIdentifier"), "ms", "awsrds", 1000.0),
        signal("rds.write_latency", "Write latency", "latency", "AWS/RDS", "WriteLatency", "Average",
            listOf("DBInstanceIdentifier"), "ms", "awsrds", 1000.0),

        signal("rds.cpu_pct", "CPU utilization", "load", "AWS/RDS", "CPUUtilization", "Average",
            listOf("DBInstanceIdentifier"), "%", "awsrds"),
        signal(
            "rds.connections", "DB connections", "load", "AWS/RDS", "DatabaseConnections",
            "Average", listOf("DBInstanceIdentifier"), "connections", "awsrds",
        ),
        signal(
            "rds.freeable_memory", "Freeable memory", "load", "AWS/RDS", "FreeableMemory",
            "Minimum", listOf("DBInstanceIdentifier"), "MiB", "awsrds", scale = 1.0 / (1024 * 1024),
        ),
        signal(
            "rds.free_storage", "Free storage", "load", "AWS/RDS", "FreeStorageSpace",
            "Minimum", listOf("DBInstanceIdentifier"), "GiB", "awsrds",
            scale = 1.0 / (1024 * 1024 * 1024).toDouble(),
        ),
        // DBLoad is published only with Database Insights or Performance Insights on.
        signal(
            "rds.load", "DB load (sessions)", "load", "AWS/RDS", "DBLoad", "Average",
            listOf("DBInstanceIdentifier"), "sessions", "awsrds",
            note = "published with Database Insights or Performance Insights on",
        ),

        signal(
            "ec2.cpu_pct", "CPU utilization", "load", "AWS/EC2", "CPUUtilization", "Average",
            listOf("InstanceId"), "%", "awsec2",
        ),

        signal(
            "ecs.cpu_pct", "CPU utilization", "load", "AWS/ECS", "CPUUtilization", "Average",
            listOf("ClusterName", "ServiceName"), "%", "awsecs",
        ),
        signal(
            "ecs.memory_pct", "Memory utilization", "load", "AWS/ECS", "MemoryUtilization",
            "Average", listOf("ClusterName", "ServiceName"), "%", "awsecs",
        ),

        signal(
            "lambda.concurrent", "Concurrent executions", "load", "AWS/Lambda",
            "ConcurrentExecutions", "Maximum", listOf("FunctionName"), "executions",
            "awslambda", note = "published only while it is used",
        ),
        signal("sqs.visible", "Messages waiting", "load", "AWS/SQS",
            "ApproximateNumberOfMessagesVisible", "Maximum", listOf("QueueName"), "messages",
            "awssqs", note = "SQS stops publishing a queue idle for six hours"),
        signal(
            "sqs.oldest_age", "Oldest message age", "load", "AWS/SQS",
            "ApproximateAgeOfOldestMessage", "Maximum", listOf("QueueName"), "s",
            "awssqs", note = "SQS stops publishing a queue idle for six hours",
        ),
        signal(
            "cache.cpu_pct", "Engine CPU", "load", "AWS/ElastiCache", "EngineCPUUtilization",
            "Average", listOf("CacheClusterId"), "%", "awselasticache", note = "Redis and Valkey only",
        ),
        signal(
            "cache.memory_pct", "Memory used", "load", "AWS/ElastiCache",
            "DatabaseMemoryUsagePercentage", "Maximum", listOf("CacheClusterId"), "%",
            "awselasticache", note = "Redis and Valkey only",
        ),
        signal(
            "cache.connections", "Connections", "load", "AWS/ElastiCache", "CurrConnections",
            "Maximum", listOf("CacheClusterId"), "connections", "awselasticache",
        ),
        signal(
            "cache.hits", "Cache hits", "traffic", "AWS/ElastiCache", "CacheHits", "Sum",
            listOf("CacheClusterId"), "hits", "awselasticache", note = "Redis and Valkey only",
        ),
        signal(
            "cache.misses", "Cache misses", "traffic", "AWS/ElastiCache", "CacheMisses", "Sum",
            listOf("CacheClusterId"), "misses", "awselasticache", note = "Redis and Valkey only",
        ),
        signal(
            "cache.network_in", "Network in", "traffic", "AWS/ElastiCache", "NetworkBytesIn",
            "Sum", listOf("CacheClusterId"), "MiB", "awselasticache",
            scale = 1.0 / (1024 * 1024),
        ),
        signal("dynamodb.read_units", "Read capacity used", "load", "AWS/DynamoDB",
            "ConsumedReadCapacityUnits", "Sum", listOf("TableName"), "units",
            "awsdynamodb", note = "published only while it is used"),
        signal("dynamodb.write_units", "Write capacity used", "load", "AWS/DynamoDB",
            "ConsumedWriteCapacityUnits", "Sum", listOf("TableName"), "units",
            "awsdynamodb", note = "published only while it is used"),
    )

    /** Builds an AWS signal backed by a CloudWatch metric. */
    private fun signal(
        id: String,
        label: String,
        category: String,
        namespace: String,
        metricName: String,
        statistic: String,
        dimensions: List<String>,
        unit: String,
        icon: String,
        scale: Double = 1.0,
        region: String? = null,
        fixedDimensions: Map<String, String> = emptyMap(),
        note: String? = null,
    ): Signal = Signal(
        id, label, category, unit, icon, statistic,
        AwsMetric(namespace, metricName, dimensions, region, fixedDimensions),
        "aws", scale, note,
    )
}

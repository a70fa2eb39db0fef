package app.cloud

import com.altatix.cloud.provider.Probe

/**
 * The AWS resource probes: the built-in ones, followed by one per catalog service.
 */
object ProbeCatalog {
    /**
     * allProbes starts with these, in this order. cloudwatch and logs share one icon. s3 is the
     * only probe without scope support.
     */
    val baseProbes: List<Probe> = listOf(
        Probe("ec2", "VPC and EC2", "awsec2", "ec2:DescribeVpcs", supportsScope = true, group = "Compute"),
        Probe("lambda", "Lambda", "awslambda", "lambda:ListFunctions", supportsScope = true, group = "Compute"),
        Probe("ecs", "ECS", "awsecs", "ecs:ListClusters", supportsScope = true, group = "Containers"),
        Probe("eks", "EKS", "awseks", "eks:ListClusters", supportsScope = true, group = "Containers"),
        Probe("s3", "S3", "awss3", "s3:ListBuckets", supportsScope = false, group = "Storage"),
        Probe("rds", "RDS", "awsrds", "rds:DescribeDBInstances", supportsScope = true, group = "Databases"),
        Probe("dynamodb", "DynamoDB", "awsdynamodb", "dynamodb:ListTables", supportsScope = true, group = "Databases"),
        Probe(
            "elasticache",
            "ElastiCache",
            "awselasticache",
            "elasticache:DescribeCacheClusters",
            supportsScope = true,
            group = "Databases",
        ),
        Probe("sqs", "SQS", "awssqs", "sqs:ListQueues", supportsScope = true, group = "Messaging"),
        Probe("sns", "SNS", "awssns", "sns:ListTopics", supportsScope = true, group = "Messaging"),
        Probe(
            "cloudwatch",
            "CloudWatch alarms",
            "awscloudwatch",
            "cloudwatch:DescribeAlarms",
            supportsScope = true,
            group = "Monitoring",
        ),
        Probe(
            "logs",
            "CloudWatch Logs",
            "awscloudwatch",
            "logs:DescribeLogGroups",
            supportsScope = true,
            group = "Monitoring",
        ),
        Probe("xray", "X-Ray", "awsxray", "xray:GetServiceGraph", supportsScope = true, group = "Monitoring"),
    )

    /**
     * Built once, when the object is first used. Catalog probes come after the built-in ones, and
     * plain list concatenation keeps any repeated id.
     */
    val allProbes: List<Probe> = baseProbes + AwsServiceCatalog.getServices().map { it.probe }
}

/*
 * Lists the AWS probes that AwsProvider.getProbes returns: thirteen fixed built-in probes,
 * followed by one from each service in AwsServiceCatalog.
 */
package app.cloud

import com.altatix.cloud.provider.Probe

/**
 * The AWS resource probes: the built-in ones, followed by one per catalog service.
 */
object ProbeCatalog {
    /**
     * Each probe carries a service:Action string, e.g. ec2:DescribeVpcs. Only s3 is marked
     * non-regional. The cloudwatch and logs probes share the awscloudwatch value.
     */
    val baseProbes: List<Probe> = listOf(
        Probe("ec2", "VPC and EC2", "awsec2", "ec2:DescribeVpcs", regional = true, category = "Compute"),
        Probe("lambda", "Lambda", "awslambda", "lambda:ListFunctions", regional = true, category = "Compute"),
        Probe("ecs", "ECS", "awsecs", "ecs:ListClusters", regional = true, category = "Containers"),
        Probe("eks", "EKS", "awseks", "eks:ListClusters", regional = true, category = "Containers"),
        Probe("s3", "S3", "awss3", "s3:ListBuckets", regional = false, category = "Storage"),
        Probe("rds", "RDS", "awsrds", "rds:DescribeDBInstances", regional = true, category = "Databases"),
        Probe("dynamodb", "DynamoDB", "awsdynamodb", "dynamodb:ListTables", regional = true, category = "Databases"),
        Probe(
            "elasticache",
            "ElastiCache",
            "awselasticache",
            "elasticache:DescribeCacheClusters",
            regional = true,
            category = "Databases",
        ),
        Probe("sqs", "SQS", "awssqs", "sqs:ListQueues", regional = true, category = "Messaging"),
        Probe("sns", "SNS", "awssns", "sns:ListTopics", regional = true, category = "Messaging"),
        Probe(
            "cloudwatch",
            "CloudWatch alarms",
            "awscloudwatch",
            "cloudwatch:DescribeAlarms",
            regional = true,
            category = "Monitoring",
        ),
        Probe(
            "logs",
            "CloudWatch Logs",
            "awscloudwatch",
            "logs:DescribeLogGroups",
            regional = true,
            category = "Monitoring",
        ),
        Probe("xray", "X-Ray", "awsxray", "xray:GetServiceGraph", regional = true, category = "Monitoring"),
    )

    /**
     * Base probes come first and keep their order. The list is computed once, when ProbeCatalog is
     * first used, from AwsServiceCatalog.services as they stand at that moment.
     */
    val allProbes: List<Probe> = baseProbes + AwsServiceCatalog.services.map { it.probe }
}

/*
 * Maps each service name to the resource kinds it describes; a kind counts for a service only when
 * it appears in that service's set.
 */
package app.cloud

/**
 * Which resource kinds each service describes.
 */
object ServiceResourceKinds {
    private val kindsByService: Map<String, Set<String>> = mapOf(
        "s3" to setOf("bucket", "folder"),
        "ecs" to setOf("ECS cluster", "ECS service"),
        "eks" to setOf("EKS cluster"),
        "rds" to setOf("DB instance", "DB cluster"),
        "elasticache" to setOf("cache cluster", "replication group"),
        "sqs" to setOf("queue", "FIFO queue"),
        "elb" to setOf("load balancer", "target group"),
        "logs" to setOf("log group"),
        "ec2" to setOf("VPC", "EC2 instance"),
        "lambda" to setOf("function"),
        "dynamodb" to setOf("table"),
        "route53" to setOf("hosted zone"),
        "ecr" to setOf("repository"),
    )

    /**
     * Lookup is case-sensitive: hasKind("rds", "DB instance") is true, while "RDS", "db instance"
     * or an unknown service give false.
     */
    fun hasKind(service: String, kind: String): Boolean = kindsByService[service]?.contains(kind) == true
}

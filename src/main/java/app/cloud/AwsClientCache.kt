/*
 * Builds AWS SDK clients and caches them by service name and region, so each pair is constructed
 * once and then reused. getServiceClient looks up a short service name in the companion's builder
 * table, and sends S3 down its own typed path through getS3Client and getOrCreateClient. Both
 * paths store into the same concurrent map. Every builder passes through configureBuilder, which
 * applies the region, the shared credentials provider, the fixed timeouts and the optional
 * endpoint override. close shuts all cached clients and empties the map, so any lookup after that
 * builds a new client.
 */
package app.cloud

import java.net.URI
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder
import software.amazon.awssdk.core.SdkClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.acm.AcmClient
import software.amazon.awssdk.services.apigateway.ApiGatewayClient
import software.amazon.awssdk.services.apigatewayv2.ApiGatewayV2Client
import software.amazon.awssdk.services.apprunner.AppRunnerClient
import software.amazon.awssdk.services.athena.AthenaClient
import software.amazon.awssdk.services.batch.BatchClient
import software.amazon.awssdk.services.cloudfront.CloudFrontClient
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.cognitoidentityprovider.CognitoIdentityProviderClient
import software.amazon.awssdk.services.dynamodb.DynamoDbClient
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ecr.EcrClient
import software.amazon.awssdk.services.ecs.EcsClient
import software.amazon.awssdk.services.efs.EfsClient
import software.amazon.awssdk.services.eks.EksClient
import software.amazon.awssdk.services.elasticache.ElastiCacheClient
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.firehose.FirehoseClient
import software.amazon.awssdk.services.glue.GlueClient
import software.amazon.awssdk.services.iam.IamClient
import software.amazon.awssdk.services.kafka.KafkaClient
import software.amazon.awssdk.services.kinesis.KinesisClient
import software.amazon.awssdk.services.kms.KmsClient
import software.amazon.awssdk.services.lambda.LambdaClient
import software.amazon.awssdk.services.memorydb.MemoryDbClient
import software.amazon.awssdk.services.mq.MqClient
import software.amazon.awssdk.services.opensearch.OpenSearchClient
import software.amazon.awssdk.services.rds.RdsClient
import software.amazon.awssdk.services.redshift.RedshiftClient
import software.amazon.awssdk.services.route53.Route53Client
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.S3ClientBuilder
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient
import software.amazon.awssdk.services.sesv2.SesV2Client
import software.amazon.awssdk.services.sfn.SfnClient
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.ssm.SsmClient
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.wafv2.Wafv2Client
import software.amazon.awssdk.services.xray.XRayClient

/**
 * Caches AWS SDK clients per (serviceName, region) pair.
 */
class AwsClientCache(
    val credentialsProvider: AwsCredentialsProvider,
    private val endpoint: URI?
) : AutoCloseable {

    /**
     * The cache key is "$serviceName@$region", for example "s3@us-east-1". Whichever builder first
     * creates an entry for a pair decides the instance that every later call for that pair
     * receives, and the result is cast to C without a runtime check.
     */
    @Suppress("UNCHECKED_CAST")
    fun <B : AwsClientBuilder<B, C>, C : SdkClient> getOrCreateClient(
        serviceName: String,
        region: String,
        newBuilder: () -> B
    ): C {
        // computeIfAbsent on ConcurrentHashMap runs the creation lambda at most once per absent
        // key, so concurrent callers for the same pair share one client, and newBuilder is invoked
        // only on a miss.
        return clients.computeIfAbsent("$serviceName@$region") {
            createClient<B, C>(newBuilder, region)
        } as C
    }

    /**
     * configureBuilder returns a wildcard builder, so build() loses its static type, and the cast
     * restores C for the typed caller.
     */
    private fun <B : AwsClientBuilder<B, C>, C : SdkClient> createClient(
        newBuilder: () -> B,
        region: String
    ): C = configureBuilder(newBuilder(), region).build() as C

    /**
     * Get a cached client for the given service and region.
     * Throws if the serviceName has no builder factory.
     */
    fun getServiceClient(serviceName: String, region: String): SdkClient {
        // builderFactories has no "s3" entry, so without this check "s3" would fall into the error
        // below. Routing through getS3Client also applies the S3-specific builder settings, and it
        // shares the "s3@region" key with direct getS3Client calls.
        if (serviceName == "s3") return getS3Client(region)
        // A name missing from the table raises CodedException with code 400, and the message lists
        // OperationPolicy.serviceNames rather than the keys of builderFactories.
        val factory = builderFactories[serviceName]
            ?: throw CodedException(
                400,
                "This app reads ${OperationPolicy.serviceNames.joinToString()} on AWS; not $serviceName."
            )
        // The key format matches getOrCreateClient, for example "rds@eu-west-1", so both paths
        // read the same entries.
        return clients.computeIfAbsent("$serviceName@$region") {
            createClientChecked(factory, region)
        }
    }

    /**
     * The factory is called anew on each cache miss, so every client is built from its own fresh
     * builder.
     */
    private fun createClientChecked(
        factory: () -> AwsClientBuilder<*, *>,
        region: String
    ): SdkClient = configureBuilder(factory(), region).build() as SdkClient

    /**
     * The typed entry point for S3: it passes s3Builder as the factory, so any S3 client created
     * here has path-style addressing tied to the endpoint override.
     */
    fun getS3Client(region: String): S3Client {
        return getOrCreateClient<S3ClientBuilder, S3Client>("s3", region) { s3Builder() }
    }

    /** S3 builder: cross-region access on, and forcePathStyle on when an endpoint override is set. */
    private fun s3Builder(): S3ClientBuilder =
        S3Client.builder()
            .forcePathStyle(endpoint != null)
            .crossRegionAccessEnabled(true)

    /**
     * The builder is mutated in place and the same builder is returned. These settings apply to
     * every service, S3 included, on top of whatever the factory preset.
     */
    private fun configureBuilder(builder: AwsClientBuilder<*, *>, region: String): AwsClientBuilder<*, *> {
        builder.region(Region.of(region))
        builder.credentialsProvider(credentialsProvider)
        // A call is bounded at 20 seconds across all attempts, and a single attempt at 10 seconds,
        // so one attempt can use at most half of the call budget.
        builder.overrideConfiguration { o ->
            o.apiCallTimeout(callTimeout).apiCallAttemptTimeout(attemptTimeout)
        }
        // When an endpoint is set, every service sends requests to that one URI instead of the
        // regional default.
        if (endpoint != null) builder.endpointOverride(endpoint)
        return builder
    }

    /**
     * runCatching stops one client's failing close from skipping the rest, and clearing afterwards
     * keeps closed clients from being handed out again.
     */
    override fun close() {
        clients.values.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /**
     * The values are typed as SdkClient, so the typed S3 path and the untyped table path can share
     * one map.
     */
    private val clients = ConcurrentHashMap<String, SdkClient>()

    /**
     * The table keys are short names, and some differ from the SDK class names: "elb" maps to
     * ElasticLoadBalancingV2, "ses" to SesV2, "waf" to Wafv2 and "logs" to CloudWatchLogs. A
     * service needs a key here before getServiceClient will build it.
     */
    companion object {
        // Service name -> client builder factory.
        private val builderFactories: Map<String, () -> AwsClientBuilder<*, *>> = mapOf(
            "rds" to { RdsClient.builder() },
            "ec2" to { Ec2Client.builder() },
            "lambda" to { LambdaClient.builder() },
            "ecs" to { EcsClient.builder() },
            "eks" to { EksClient.builder() },
            "dynamodb" to { DynamoDbClient.builder() },
            "elasticache" to { ElastiCacheClient.builder() },
            "sqs" to { SqsClient.builder() },
            "sns" to { SnsClient.builder() },
            "cloudwatch" to { CloudWatchClient.builder() },
            "logs" to { CloudWatchLogsClient.builder() },
            "sts" to { StsClient.builder() },
            "elb" to { ElasticLoadBalancingV2Client.builder() },
            "apigateway" to { ApiGatewayClient.builder() },
            "apigatewayv2" to { ApiGatewayV2Client.builder() },
            "cloudfront" to { CloudFrontClient.builder() },
            "route53" to { Route53Client.builder() },
            "ecr" to { EcrClient.builder() },
            "apprunner" to { AppRunnerClient.builder() },
            "batch" to { BatchClient.builder() },
            "efs" to { EfsClient.builder() },
            "redshift" to { RedshiftClient.builder() },
            "memorydb" to { MemoryDbClient.builder() },
            "opensearch" to { OpenSearchClient.builder() },
            "kinesis" to { KinesisClient.builder() },
            "firehose" to { FirehoseClient.builder() },
            "glue" to { GlueClient.builder() },
            "athena" to { AthenaClient.builder() },
            "kafka" to { KafkaClient.builder() },
            "mq" to { MqClient.builder() },
            "eventbridge" to { EventBridgeClient.builder() },
            "sfn" to { SfnClient.builder() },
            "ses" to { SesV2Client.builder() },
            "cognito" to { CognitoIdentityProviderClient.builder() },
            "iam" to { IamClient.builder() },
            "kms" to { KmsClient.builder() },
            "secretsmanager" to { SecretsManagerClient.builder() },
            "ssm" to { SsmClient.builder() },
            "acm" to { AcmClient.builder() },
            "waf" to { Wafv2Client.builder() },
            "xray" to { XRayClient.builder() }
        )

        // Timeouts: 20s per call, 10s per attempt.
        private val callTimeout: Duration = Duration.ofSeconds(20)
        // Both durations are shared by every client this class builds, and configureBuilder reads
        // them on each creation.
        private val attemptTimeout: Duration = Duration.ofSeconds(10)
    }
}

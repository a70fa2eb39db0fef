package app.cloud

import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.dynamodb.DynamoDbClient
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ecr.EcrClient
import software.amazon.awssdk.services.ecs.EcsClient
import software.amazon.awssdk.services.eks.EksClient
import software.amazon.awssdk.services.elasticache.ElastiCacheClient
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client
import software.amazon.awssdk.services.lambda.LambdaClient
import software.amazon.awssdk.services.rds.RdsClient
import software.amazon.awssdk.services.route53.Route53Client
import software.amazon.awssdk.services.sqs.SqsClient

/**
 * Routes a browse to the service's browser.
 *
 * Regional services read the call's region, or the default region when the
 * call names none or "global". A service without a browser here fails.
 */
class CloudBrowser(
    private val clientFactory: AwsClientCache,
    private val defaultRegion: String,
) : BrowseOperation {
    /**
     * Every browser receives the caller's onOperation, and each result's entries get their opens flag
     * derived before the result is returned.
     */
    override fun browse(call: BrowseCall, onOperation: (String) -> Unit): BrowseResult = AwsErrorMapper.runOrRethrow {
        // A missing region or "global" falls back to the default region, so a call tagged global
        // still reaches a regional endpoint.
        val region = call.region?.takeIf { it != "global" } ?: defaultRegion
        // Each branch asks the cache for a client by service key and region; the cache's cast holds only
        // while each key is passed the builder of the type it is cast to. S3 goes through its own
        // factory method, Route 53 always uses us-east-1, and a service without a branch fails
        // with 400 before any client is made.
        val result = when (call.service) {
            "lambda" -> LambdaBrowser.browse(clientFactory.getOrCreateClient("lambda", region, LambdaClient::builder), call, onOperation)
            "s3" -> S3Browser.browse(clientFactory.getS3Client(region), call, onOperation)
            "ec2" -> Ec2Browser.browse(clientFactory.getOrCreateClient("ec2", region, Ec2Client::builder), call, onOperation)
            "ecr" -> EcrImageBrowser.browse(clientFactory.getOrCreateClient("ecr", region, EcrClient::builder), call, onOperation)
            "ecs" -> EcsBrowser.browse(clientFactory.getOrCreateClient("ecs", region, EcsClient::builder), call, onOperation)
            "eks" -> EksBrowser.browse(clientFactory.getOrCreateClient("eks", region, EksClient::builder), call, onOperation)
            "elb" -> ElbBrowser.browse(clientFactory.getOrCreateClient("elb", region, ElasticLoadBalancingV2Client::builder), call, onOperation)
            "rds" -> RdsBrowser.browse(clientFactory.getOrCreateClient("rds", region, RdsClient::builder), call, onOperation)
            "sqs" -> SqsBrowser.browse(clientFactory.getOrCreateClient("sqs", region, SqsClient::builder), call, onOperation)
            "logs" -> LogStreamBrowser.browse(clientFactory.getOrCreateClient("logs", region, CloudWatchLogsClient::builder), call, onOperation)
            // Route 53 is read from us-east-1 whatever the call's region.
            "route53" -> Route53Browser.browse(clientFactory.getOrCreateClient("route53", "us-east-1", Route53Client::builder), call, onOperation)
            "dynamodb" -> DynamoDbBrowser.browse(clientFactory.getOrCreateClient("dynamodb", region, DynamoDbClient::builder), call, onOperation)
            "elasticache" -> ElastiCacheBrowser.browse(clientFactory.getOrCreateClient("elasticache", region, ElastiCacheClient::builder), call, onOperation)
            else -> throw CodedException(400, "A ${call.kind} of ${call.service} does not open: its inventory says all there is.")
        }

        // Each entry's opens flag is derived from the browsed service and the entry's own kind.
        result.copy(entries = result.entries.map { it.copy(opens = ServiceResourceKinds.hasKind(call.service, it.kind)) })
    }
}

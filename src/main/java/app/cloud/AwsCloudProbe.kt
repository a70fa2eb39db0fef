/*
 * Implements the AWS side of CloudSession: every operation accessor builds a new helper around one
 * shared AwsClientCache, so all helpers and the private client accessors reuse the same cache of
 * SDK clients. resolveIdentity calls STS in the session's own region and throws on failure.
 * checkAccess and listResources take a region per call, falling back to us-east-1. Both first
 * choose a service-specific path from the probe's service string, and turn errors into results or
 * rethrown exceptions through AwsErrorMapper. close is passed on to the shared cache.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.Identity
import com.altatix.cloud.provider.Probe
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.cloudwatch.model.DescribeAlarmsRequest
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeLogGroupsRequest
import software.amazon.awssdk.services.dynamodb.DynamoDbClient
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest
import software.amazon.awssdk.services.ecs.EcsClient
import software.amazon.awssdk.services.ecs.model.ListClustersRequest
import software.amazon.awssdk.services.eks.EksClient
import software.amazon.awssdk.services.elasticache.ElastiCacheClient
import software.amazon.awssdk.services.elasticache.model.DescribeCacheClustersRequest
import software.amazon.awssdk.services.lambda.LambdaClient
import software.amazon.awssdk.services.lambda.model.ListFunctionsRequest
import software.amazon.awssdk.services.rds.RdsClient
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesRequest
import software.amazon.awssdk.services.s3.model.ListBucketsRequest
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.ListQueuesRequest
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.xray.XRayClient
import software.amazon.awssdk.services.xray.model.GetServiceGraphRequest
import java.net.URI
import java.time.Duration
import java.time.Instant
import software.amazon.awssdk.services.eks.model.ListClustersRequest as EksListClustersRequest

/**
 * The name is used only when mapping identity failures, and the region only for STS and for the
 * helpers that receive it; endpoint goes straight into the client cache.
 */
class AwsCloudProbe(
  credentialsProvider: AwsCredentialsProvider,
  private val name: String,
  private val region: String,
  endpoint: URI?,
) : CloudSession {
  /**
   * Created once per probe; each client accessor below asks it for a client by service string and
   * region, passing the matching SDK builder.
   */
  private val clientFactory = AwsClientCache(credentialsProvider, endpoint)

  /**
   * Returns the STS action name as a plain string rather than a helper object.
   */
  override fun getIdentityOperation(): String = CallerIdentityAction

  /**
   * Each accessor call constructs a fresh helper, but all of them share clientFactory, so clients
   * built through one are visible to the others.
   */
  override fun metricsOperation(): MetricsOperation = MetricsSource(clientFactory)

  /**
   * Only the logs, browse, read and bytes helpers receive the session region; the others get the
   * cache alone.
   */
  override fun logsOperation(): LogsOperation = LogsSource(clientFactory, region)

  override fun browseOperation(): BrowseOperation = CloudBrowser(clientFactory, region)

  override fun readOperation(): ReadOperation = CloudReader(clientFactory, region)

  override fun seriesOperation(): SeriesOperation = CloudWatchUsageSource(clientFactory)

  override fun priceOperation(): PriceOperation = PriceSource(clientFactory)

  override fun billOperation(): BillOperation = CostBillSource(clientFactory)

  override fun secretOperation(): SecretOperation = AwsSecretProvider(clientFactory)

  override fun tunnelOperation(): TunnelOperation = SsmEc2HostSource(clientFactory)

  override fun bytesOperation(): BytesOperation = ObjectSource(clientFactory, region)

  override fun xrayOperation(): XRayOperation = XRayGateway(clientFactory)

  override fun resolveIdentity(): Identity =
    try {
      // Uses stsClient(), so identity is always resolved in the constructor region, never a
      // per-call one.
      val identity = stsClient().getCallerIdentity()
      Identity(account = identity.account(), principal = identity.arn())
    } catch (e: Exception) {
      // Unlike checkAccess, a failure here is thrown, with the session name passed to the mapper.
      throw AwsErrorMapper.toIdentityFailure(e, name)
    }

  /**
   * Catalog services are probed through the catalog; the rest with one small list call each.
   */
  override fun checkAccess(probe: Probe, region: String?): AccessResult {
    // The try covers both the catalog probe and every direct call, so any Exception from either
    // becomes an AccessResult instead of escaping.
    return try {
      // A null region means us-east-1 for both the client and the check.
      val checkRegion = region ?: "us-east-1"
      // The catalog is consulted first, so a service found there is never probed by the fixed
      // branches below, even if its name matches one of them. An unknown service with no catalog
      // entry returns a failed result at once, without reaching the allowed result.
      when (val catalogService = AwsServiceCatalog.findService(probe.service)) {
        null ->
          when (probe.service) {
            "lambda" -> {
              // The response is discarded; only whether the call throws decides the result, and
              // the limit helpers keep each response small.
              lambdaClient(checkRegion).listFunctions { limitFunctions(it) }
            }
            "s3" -> {
              clientFactory.getS3Client(checkRegion).listBuckets { limitBuckets(it) }
            }
            "ec2" -> {
              ec2Client(checkRegion).describeVpcs { limitVpcs(it) }
            }
            "ecs" -> {
              ecsClient(checkRegion).listClusters { limitEcsClusters(it) }
            }
            "eks" -> {
              eksClient(checkRegion).listClusters { limitEksClusters(it) }
            }
            "rds" -> {
              rdsClient(checkRegion).describeDBInstances { limitDbInstances(it) }
            }
            "sns" -> {
              // Called with no request customizer, unlike the other branches.
              snsClient(checkRegion).listTopics()
            }
            "sqs" -> {
              sqsClient(checkRegion).listQueues { limitQueues(it) }
            }
            "logs" -> {
              logsClient(checkRegion).describeLogGroups { limitLogGroups(it) }
            }
            "cloudwatch" -> {
              cloudWatchClient(checkRegion).describeAlarms { limitAlarms(it) }
            }
            "xray" -> {
              val windowEnd = Instant.now()
              // The window ends now and starts five minutes earlier, for example 11:55 to 12:00,
              // which is shorter than the one-hour window used for listing.
              xrayClient(checkRegion).getServiceGraph { setServiceGraphWindow(windowEnd, it) }
            }
            "dynamodb" -> {
              dynamoDbClient(checkRegion).listTables { limitTables(it) }
            }
            "elasticache" -> {
              elastiCacheClient(checkRegion).describeCacheClusters { limitCacheClusters(it) }
            }
            else -> return AccessResult("failed", "No probe for ${probe.service}")
          }
        else -> AwsServiceCatalog.probe({ clientFactory.getServiceClient(it, checkRegion) }, catalogService)
      }
      // Reached only when the chosen call or catalog probe returned without throwing.
      AccessResult.allowed
    } catch (e: Exception) {
      // Errors are turned into a result rather than rethrown, so callers of checkAccess see access
      // problems as values.
      AwsErrorMapper.toAccessResult(e)
    }
  }

  /**
   * Fixed lister branches are tried before the catalog here, the reverse of checkAccess. A service
   * handled by both is therefore checked through the catalog but listed through
   * CloudResourceLister. onRequest receives operation names such as "xray:GetServiceGraph".
   */
  override fun listResources(
    probe: Probe,
    region: String?,
    onRequest: (operation: String) -> Unit,
  ): List<CloudResourceResponse> =
    AwsErrorMapper.runOrRethrow {
      // Same fallback as checkAccess: a null region lists us-east-1.
      val listRegion = region ?: "us-east-1"
      // A service with neither a fixed branch nor a catalog entry throws CodedException with 400,
      // which runOrRethrow then handles.
      val resources =
        when (probe.service) {
          "lambda" ->
            CloudResourceLister.listLambdaFunctions(
              lambdaClient(listRegion),
              listRegion,
              onRequest,
            )
          "s3" -> CloudResourceLister.listS3Buckets(clientFactory.getS3Client(listRegion), onRequest)
          "ec2" ->
            CloudResourceLister.listEc2Resources(
              ec2Client(listRegion),
              listRegion,
              onRequest,
            )
          "ecs" -> CloudResourceLister.listEcsClusters(ecsClient(listRegion), listRegion, onRequest)
          "eks" -> CloudResourceLister.listEksClusters(eksClient(listRegion), listRegion, onRequest)
          "rds" ->
            CloudResourceLister.listRdsResources(
              rdsClient(listRegion),
              listRegion,
              onRequest,
            )
          "sns" -> CloudResourceLister.listSnsTopics(snsClient(listRegion), listRegion, onRequest)
          "sqs" -> CloudResourceLister.listSqsQueues(sqsClient(listRegion), listRegion, onRequest)
          "logs" ->
            CloudResourceLister.listCloudWatchLogGroups(
              logsClient(listRegion),
              listRegion,
              onRequest,
            )
          "cloudwatch" ->
            CloudResourceLister.listCloudWatchAlarms(
              cloudWatchClient(listRegion),
              listRegion,
              onRequest,
            )
          "xray" -> {
            val windowEnd = Instant.now()
            // Reported before the call is made, so the operation is recorded even when
            // GetServiceGraph fails.
            onRequest("xray:GetServiceGraph")
            // The lookback is XRayLookback, one hour, which is why the metadata labels say "(1h)"; at
            // 12:00 the window is 11:00 to 12:00.
            XRayQueries
              .serviceGraph(xrayClient(listRegion), windowEnd.minus(XRayLookback), windowEnd)
              .map {
                // The id joins region and node name; in eu-west-1 a node named checkout gets
                // "xray:eu-west-1:checkout". Details hold only non-null fields, so a node with
                // only a name gets an empty map, and the counts are stored as strings.
                CloudResourceResponse(
                  id = "xray:$listRegion:${it.name}",
                  name = it.name,
                  kind = "X-Ray service",
                  region = listRegion,
                  details =
                    listOfNotNull(
                      it.type?.let { type -> "type" to type },
                      it.requests?.let { count -> "requests (1h)" to "$count" },
                      it.errors?.let { count -> "errors (1h)" to "$count" },
                    ).toMap(),
                )
              }
          }
          "dynamodb" ->
            CloudResourceLister.listDynamoDbTables(
              dynamoDbClient(listRegion),
              listRegion,
              onRequest,
            )
          "elasticache" ->
            CloudResourceLister.listElastiCacheResources(
              elastiCacheClient(listRegion),
              listRegion,
              onRequest,
            )
          else ->
            AwsServiceCatalog.findService(probe.service)?.let { service ->
              AwsServiceCatalog.listResources({ clientFactory.getServiceClient(it, listRegion) }, service, listRegion, onRequest)
            } ?: throw CodedException(400, "No inventory for ${probe.service}.")
        }
      // The opens flag is set here for every resource and replaces whatever the lister set.
      resources.map { it.copy(opens = ServiceResourceKinds.hasKind(probe.service, it.kind)) }
    }

  /**
   * Uses the session region rather than a per-call region, matching resolveIdentity.
   */
  private fun stsClient(): StsClient = clientFactory.getOrCreateClient("sts", region, StsClient::builder)

  /**
   * Each accessor passes its fixed service string, the region it was given and the SDK builder to
   * the shared cache; the strings match the probe service names used in the when branches.
   */
  private fun ec2Client(ec2Region: String): Ec2Client =
    clientFactory.getOrCreateClient("ec2", ec2Region, Ec2Client::builder)

  private fun lambdaClient(lambdaRegion: String): LambdaClient =
    clientFactory.getOrCreateClient("lambda", lambdaRegion, LambdaClient::builder)

  private fun ecsClient(ecsRegion: String): EcsClient =
    clientFactory.getOrCreateClient("ecs", ecsRegion, EcsClient::builder)

  private fun eksClient(eksRegion: String): EksClient =
    clientFactory.getOrCreateClient("eks", eksRegion, EksClient::builder)

  private fun rdsClient(rdsRegion: String): RdsClient =
    clientFactory.getOrCreateClient("rds", rdsRegion, RdsClient::builder)

  private fun dynamoDbClient(dynamoDbRegion: String): DynamoDbClient =
    clientFactory.getOrCreateClient("dynamodb", dynamoDbRegion, DynamoDbClient::builder)

  private fun elastiCacheClient(elastiCacheRegion: String): ElastiCacheClient =
    clientFactory.getOrCreateClient("elasticache", elastiCacheRegion, ElastiCacheClient::builder)

  private fun sqsClient(sqsRegion: String): SqsClient =
    clientFactory.getOrCreateClient("sqs", sqsRegion, SqsClient::builder)

  private fun snsClient(snsRegion: String): SnsClient =
    clientFactory.getOrCreateClient("sns", snsRegion, SnsClient::builder)

  private fun cloudWatchClient(cloudWatchRegion: String): CloudWatchClient =
    clientFactory.getOrCreateClient("cloudwatch", cloudWatchRegion, CloudWatchClient::builder)

  private fun logsClient(logsRegion: String): CloudWatchLogsClient =
    clientFactory.getOrCreateClient("logs", logsRegion, CloudWatchLogsClient::builder)

  /**
   * The parameter shadows the class region, so the caller's region is used, not the session's.
   */
  private fun xrayClient(region: String): XRayClient =
    clientFactory.getOrCreateClient("xray", region, XRayClient::builder)

  /**
   * Shuts down nothing itself; it delegates to the shared cache that every helper from the
   * accessors also holds.
   */
  override fun close() = clientFactory.close()

  private companion object {
    // Used only by the X-Ray listing branch; the access check uses its own five-minute window.
    val XRayLookback: Duration = Duration.ofHours(1)

    // Returned unchanged by getIdentityOperation.
    const val CallerIdentityAction = "sts:GetCallerIdentity"

    // VPC probes ask for up to five results, more than the single item most other probes request.
    fun limitVpcs(request: DescribeVpcsRequest.Builder) {
      request.maxResults(5)
    }

    // Lambda limits by maxItems rather than maxResults, matching that SDK request's builder.
    fun limitFunctions(request: ListFunctionsRequest.Builder) {
      request.maxItems(1)
    }

    // Builder for the ECS request type; the EKS one is imported under an alias to avoid the name
    // clash.
    fun limitEcsClusters(request: ListClustersRequest.Builder) {
      request.maxResults(1)
    }

    fun limitEksClusters(request: EksListClustersRequest.Builder) {
      request.maxResults(1)
    }

    // One bucket is enough, since only success of the call matters.
    fun limitBuckets(request: ListBucketsRequest.Builder) {
      request.maxBuckets(1)
    }

    // RDS and ElastiCache probes request 20 records, unlike the single-record limits elsewhere.
    fun limitDbInstances(request: DescribeDbInstancesRequest.Builder) {
      request.maxRecords(20)
    }

    // DynamoDB and CloudWatch Logs name their page size limit.
    fun limitTables(request: ListTablesRequest.Builder) {
      request.limit(1)
    }

    fun limitCacheClusters(request: DescribeCacheClustersRequest.Builder) {
      request.maxRecords(20)
    }

    // SQS and ECS share the maxResults name for the same one-item limit.
    fun limitQueues(request: ListQueuesRequest.Builder) {
      request.maxResults(1)
    }

    // Alarms are limited through maxRecords, a single record here.
    fun limitAlarms(request: DescribeAlarmsRequest.Builder) {
      request.maxRecords(1)
    }

    fun limitLogGroups(request: DescribeLogGroupsRequest.Builder) {
      request.limit(1)
    }

    // windowEnd is taken by the caller so the start is derived from the same instant; 5 * 60 is
    // 300 seconds before it.
    fun setServiceGraphWindow(
      windowEnd: Instant,
      request: GetServiceGraphRequest.Builder,
    ) {
      request
        .startTime(windowEnd.minusSeconds(5 * 60))
        .endTime(windowEnd)
    }
  }
}

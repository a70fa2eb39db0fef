/*
 * Lists the SSM-managed EC2 instances of a region as tunnel hosts and builds the environment
 * variables a tunnel process reads. listTunnelHosts pages through SSM instance information and
 * keeps entries typed EC2Instance. It then looks those IDs up through EC2 to add the Name tag and
 * VPC. Both clients come from the shared AwsClientCache, and onProbe receives an operation name
 * before each SSM page and each EC2 batch. Both public calls run inside
 * AwsErrorMapper.runOrRethrow.
 */
package app.cloud

import com.altatix.cloud.provider.CloudTunnelHost
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.Instance
import software.amazon.awssdk.services.ssm.SsmClient
import software.amazon.awssdk.services.ssm.model.InstanceInformation

class SsmEc2HostSource(
    private val clientFactory: AwsClientCache
) : TunnelOperation {

    override fun getListHostsOperation() = "ssm:DescribeInstanceInformation"
    override fun getTunnelConfigOperation() = "sts:credentials"

    override fun listTunnelHosts(region: String, onProbe: (String) -> Unit): List<CloudTunnelHost> =
        AwsErrorMapper.runOrRethrow {
            val ssmClient = clientFactory.getOrCreateClient("ssm", region, SsmClient::builder)

            val instanceInfos = mutableListOf<InstanceInformation>()
            val paginator = ssmClient.describeInstanceInformationPaginator { req ->
                req.maxResults(50)
            }
            // onProbe fires once per SSM page, even when that page holds no instances.
            paginator.forEach { page ->
                onProbe(listHostsOperation)
                instanceInfos += page.instanceInformationList()
            }

            val managedInstanceIds = instanceInfos
                .filter { it.resourceTypeAsString() == "EC2Instance" }
                .map { it.instanceId() }

            // Returning here means no EC2 client is created and no EC2 call is made when SSM
            // reports no EC2 instances.
            if (managedInstanceIds.isEmpty()) return@runOrRethrow emptyList()

            val ec2Client = clientFactory.getOrCreateClient("ec2", region, Ec2Client::builder)
            val ec2Instances = mutableListOf<Instance>()
            // IDs are sent in batches of at most 1000, so 2500 IDs give three batches and three
            // onProbe calls.
            managedInstanceIds.chunked(1000).forEach { chunk ->
                onProbe("ec2:DescribeInstances")
                val descPaginator = ec2Client.describeInstancesPaginator { req ->
                    req.instanceIds(chunk)
                }
                descPaginator.forEach { page ->
                    page.reservations().forEach { reservation ->
                        ec2Instances += reservation.instances()
                    }
                }
            }

            // If an ID appears twice, the last Instance wins.
            val ec2Map = ec2Instances.associateBy { it.instanceId() }

            // An SSM entry missing from ec2Map still yields a host, with a null VPC and the SSM
            // computer name.
            instanceInfos
                .filter { it.resourceTypeAsString() == "EC2Instance" }
                .map { info ->
                    val ec2 = ec2Map[info.instanceId()]
                    // Prefer the EC2 "Name" tag, fall back to the SSM computer name
                    CloudTunnelHost(
                        info.instanceId(),
                        ec2?.tags()?.find { it.key() == "Name" }?.value()
                            ?: info.computerName(),
                        ec2?.vpcId(),
                        info.platformName() ?: info.platformTypeAsString(),
                        info.pingStatusAsString() == "Online",
                    )
                }
        }

    override fun tunnelConfig(region: String): Map<String, String> =
        AwsErrorMapper.runOrRethrow {
            val credentials = clientFactory.credentialsProvider.resolveCredentials()
            buildMap {
                put("AWS_ACCESS_KEY_ID", credentials.accessKeyId())
                put("AWS_SECRET_ACCESS_KEY", credentials.secretAccessKey())
                // A session token is added only for session credentials, so long-lived keys
                // produce two credential variables, not three.
                if (credentials is AwsSessionCredentials) {
                    put("AWS_SESSION_TOKEN", credentials.sessionToken())
                }
                // The same region is written under both variable names.
                put("AWS_REGION", region)
                put("AWS_DEFAULT_REGION", region)
            }
        }
}

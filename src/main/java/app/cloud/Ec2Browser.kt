/*
 * Opens an EC2 resource picked from an inventory row into its details plus child rows. browse
 * dispatches on the row's kind to one of two readers. Each reader first describes the resource
 * itself and throws CodedException 404 if nothing comes back, then lists the children through the
 * SDK paginators. Every request, including each paginator page, is announced through report with
 * its IAM action name, so the caller can count calls. Child rows carry the same kind strings
 * browse accepts, so an instance listed under a VPC can be opened in turn.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.Filter
import software.amazon.awssdk.services.ec2.model.Tag

/**
 * Browsing EC2: a VPC opens to its subnets, instances and security groups, an instance opens to
 * its volumes and security groups.
 */
object Ec2Browser {

    /**
     * The kinds matched here are the ones the inventory rows carry ("VPC", "EC2 instance"), so an
     * instance row of a VPC opens back into this object.
     */
    fun browse(client: Ec2Client, call: BrowseCall, report: (String) -> Unit): BrowseResult =
        when (call.kind) {
            "VPC" -> browseVpc(client, call, report)
            "EC2 instance" -> browseInstance(client, call, report)
            else -> throw CodedException(400, "An EC2 ${call.kind} does not open.")
        }

    /**
     * Shows a VPC: its details, then its subnets, instances and security groups, every page read.
     */
    private fun browseVpc(client: Ec2Client, call: BrowseCall, report: (String) -> Unit): BrowseResult {
        val vpcId = call.id
        // Reported before the call, so a call that throws is still counted.
        report("ec2:DescribeVpcs")
        // firstOrNull turns an empty answer into the 404 below. That message names the VPC by
        // call.name when there is one, else by its id.
        val vpc = client.describeVpcs { it.vpcIds(vpcId) }.vpcs().firstOrNull()
            ?: throw CodedException(404, "There is no VPC ${call.name ?: vpcId}.")
        // One filter is shared by the three listings below and limits each of them to resources in
        // this VPC.
        val inVpc = Filter.builder().name("vpc-id").values(vpcId).build()

        val subnets = buildList {
            // The paginator fetches page by page, so each page is its own request and report runs
            // once per page, not once per listing.
            client.describeSubnetsPaginator { it.filters(inVpc) }.forEach { page ->
                report("ec2:DescribeSubnets")
                // A subnet with no usable Name tag is named by its id.
                page.subnets().forEach { subnet ->
                    add(CloudResourceResponse(
                        id = subnet.subnetId(),
                        name = nameTag(subnet.tags()) ?: subnet.subnetId(),
                        kind = "subnet",
                        region = call.region,
                        state = subnet.stateAsString(),
                        details = ResourceFormatter.toNonBlankMap(
                            "cidr" to subnet.cidrBlock(),
                            "zone" to subnet.availabilityZone(),
                            "freeIps" to subnet.availableIpAddressCount(),
                            "publicIpOnLaunch" to subnet.mapPublicIpOnLaunch(),
                        ),
                    ))
                }
            }
        }

        val instances = buildList {
            client.describeInstancesPaginator { it.filters(inVpc) }.forEach { page ->
                report("ec2:DescribeInstances")
                // The API groups instances into reservations, and flattening them gives one row
                // per instance. Each row's kind is "EC2 instance", which browse opens.
                page.reservations().flatMap { it.instances() }.forEach { instance ->
                    add(CloudResourceResponse(
                        id = instance.instanceId(),
                        name = nameTag(instance.tags()) ?: instance.instanceId(),
                        kind = "EC2 instance",
                        region = call.region,
                        state = instance.state()?.nameAsString(),
                        details = ResourceFormatter.toNonBlankMap(
                            "type" to instance.instanceTypeAsString(),
                            "subnet" to instance.subnetId(),
                            "zone" to instance.placement()?.availabilityZone(),
                            "privateIp" to instance.privateIpAddress(),
                            "publicIp" to instance.publicIpAddress(),
                        ),
                    ))
                }
            }
        }

        val groups = buildList {
            client.describeSecurityGroupsPaginator { it.filters(inVpc) }.forEach { page ->
                report("ec2:DescribeSecurityGroups")
                // Security groups are named by groupName directly, and their rules are summarized
                // as counts of inbound and outbound permission entries.
                page.securityGroups().forEach { group ->
                    add(CloudResourceResponse(
                        id = group.groupId(),
                        name = group.groupName(),
                        kind = "security group",
                        region = call.region,
                        state = null,
                        details = ResourceFormatter.toNonBlankMap(
                            "description" to group.description(),
                            "inboundRules" to group.ipPermissions().size,
                            "outboundRules" to group.ipPermissionsEgress().size,
                        ),
                    ))
                }
            }
        }

        // The counts come from the lists just read, so they cover every page. Security groups are
        // listed but not counted here.
        val details = ResourceFormatter.toNonBlankMap(
            "state" to vpc.stateAsString(),
            "cidr" to vpc.cidrBlock(),
            "default" to vpc.isDefault(),
            "tenancy" to vpc.instanceTenancyAsString(),
            "subnets" to subnets.size,
            "instances" to instances.size,
        )
        // Instances first, then subnets, then security groups.
        return BrowseResult(details, instances + subnets + groups)
    }

    /**
     * Shows an instance: its details, then its attached volumes and its security groups.
     */
    private fun browseInstance(client: Ec2Client, call: BrowseCall, report: (String) -> Unit): BrowseResult {
        // The id comes from the row being opened; call.name only improves the error message.
        val instanceId = call.id
        report("ec2:DescribeInstances")
        // Instances come wrapped in reservations. Since the request names one id, the first
        // instance found is the one asked for.
        val instance = client.describeInstances { it.instanceIds(instanceId) }
            .reservations().flatMap { it.instances() }.firstOrNull()
            ?: throw CodedException(404, "There is no EC2 instance ${call.name ?: instanceId}.")

        val volumes = buildList {
            // Volumes are found by attachment, so only volumes attached to this instance are
            // listed, across every page.
            client.describeVolumesPaginator {
                it.filters(Filter.builder().name("attachment.instance-id").values(instanceId).build())
            }.forEach { page ->
                report("ec2:DescribeVolumes")
                // A volume can list several attachments. device is taken from the one naming this
                // instance and is null when none matches.
                page.volumes().forEach { volume ->
                    add(CloudResourceResponse(
                        id = volume.volumeId(),
                        name = nameTag(volume.tags()) ?: volume.volumeId(),
                        kind = "volume",
                        region = call.region,
                        state = volume.stateAsString(),
                        details = ResourceFormatter.toNonBlankMap(
                            "size" to volume.size()?.let { "$it GiB" },
                            "type" to volume.volumeTypeAsString(),
                            "device" to volume.attachments()
                                .firstOrNull { it.instanceId() == instanceId }?.device(),
                            "iops" to volume.iops(),
                            "encrypted" to volume.encrypted(),
                        ),
                    ))
                }
            }
        }

        // The instance already names its security groups, so they need no call of their own.
        val groups = instance.securityGroups().map { group ->
            CloudResourceResponse(
                id = group.groupId(),
                name = group.groupName() ?: group.groupId(),
                kind = "security group",
                region = call.region,
                state = null,
                details = emptyMap(),
            )
        }

        // Unlike the VPC view, there are no child counts here. The instance profile ARN is passed
        // through shortArn.
        val details = ResourceFormatter.toNonBlankMap(
            "state" to instance.state()?.nameAsString(),
            "type" to instance.instanceTypeAsString(),
            "zone" to instance.placement()?.availabilityZone(),
            "vpc" to instance.vpcId(),
            "subnet" to instance.subnetId(),
            "privateIp" to instance.privateIpAddress(),
            "publicIp" to instance.publicIpAddress(),
            "image" to instance.imageId(),
            "platform" to instance.platformDetails(),
            "keyName" to instance.keyName(),
            "instanceProfile" to ResourceFormatter.shortArn(instance.iamInstanceProfile()?.arn()),
            "launched" to instance.launchTime(),
        )
        // Volumes come before security groups in the child rows.
        return BrowseResult(details, volumes + groups)
    }

    /** The "Name" tag, or null when it is missing or blank. */
    private fun nameTag(tags: List<Tag>): String? =
        tags.firstOrNull { it.key() == "Name" }?.value()?.takeIf(String::isNotBlank)
}

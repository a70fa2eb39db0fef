/*
 * Turns one EKS cluster into a browse result. The cluster's own description becomes a property
 * map, and its node groups, Fargate profiles and add-ons become child resource entries. For each
 * kind of child, names are first collected through a paginator, then each name is described with
 * its own call. Every request uses the same resolved cluster name, and the progress labels follow
 * the order in which the requests are made.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.eks.EksClient

object EksBrowser {

    /**
     * Describes an EKS cluster together with its node groups, Fargate profiles and add-ons,
     * reporting each API action through [onProgress] before it is called.
     */
    fun browse(
        client: EksClient,
        call: BrowseCall,
        onProgress: (String) -> Unit,
    ): BrowseResult {
        // An explicit call.name wins; otherwise the short form from ResourceFormatter.shortArn is
        // used, and the raw id only when that returns null.
        val name = call.name ?: ResourceFormatter.shortArn(call.id) ?: call.id

        onProgress("eks:DescribeCluster")
        val cluster = client.describeCluster { it.name(name) }.cluster()
        // Values here may be null through the safe calls. For example, publicEndpoint and vpc are
        // null when the cluster has no resourcesVpcConfig.
        val properties = ResourceFormatter.toNonBlankMap(

            "status" to cluster.statusAsString(),
            "version" to cluster.version(),
            "platform" to cluster.platformVersion(),
            "endpoint" to cluster.endpoint(),
            "publicEndpoint" to cluster.resourcesVpcConfig()?.endpointPublicAccess(),
            "vpc" to cluster.resourcesVpcConfig()?.vpcId(),
            "created" to cluster.createdAt(),
            "issues" to cluster.health()?.issues()?.joinToString(", ") { "${it.codeAsString()}: ${it.message()}" },
        )

        // flatMap walks the paginator page by page, and the label is reported inside the lambda
        // once each page has been received. Three pages of node groups therefore produce three
        // ListNodegroups reports.
        val nodegroupNames = client
            .listNodegroupsPaginator { it.clusterName(name) }
            .flatMap {
                onProgress("eks:ListNodegroups")
                it.nodegroups()
            }
        // Listing returns only names, so each node group costs one more DescribeNodegroup request,
        // made sequentially.
        val nodegroups = nodegroupNames.map { nodegroupName ->
            onProgress("eks:DescribeNodegroup")
            val ng = client.describeNodegroup {
                it.clusterName(name).nodegroupName(nodegroupName)
            }.nodegroup()

            // The id falls back to the plain name when the ARN is null. Nodes read as desired
            // (min–max), so desired 3, min 1, max 5 gives "3 (1–5)". Issues stay null unless the
            // health list has entries.
            CloudResourceResponse(
                id = ng.nodegroupArn() ?: nodegroupName,
                name = nodegroupName,
                kind = "node group",
                region = call.region,
                state = ng.statusAsString(),
                details = ResourceFormatter.toNonBlankMap(
                    "nodes" to ng.scalingConfig()?.let { "${it.desiredSize()} (${it.minSize()}–${it.maxSize()})" },
                    "instances" to ng.instanceTypes().joinToString(),
                    "capacity" to ng.capacityTypeAsString(),
                    "ami" to ng.amiTypeAsString(),
                    "version" to ng.version(),
                    "issues" to ng.health()?.issues()
                        ?.takeIf { it.isNotEmpty() }
                        ?.joinToString(", ") { "${it.codeAsString()}: ${it.message()}" },
                ),
            )
        }

        val fargateNames = client
            .listFargateProfilesPaginator { it.clusterName(name) }
            .flatMap {
                onProgress("eks:ListFargateProfiles")
                it.fargateProfileNames()
            }
        val fargateProfiles = fargateNames.map { profileName ->
            onProgress("eks:DescribeFargateProfile")
            val profile = client.describeFargateProfile {
                it.clusterName(name).fargateProfileName(profileName)
            }.fargateProfile()

            // The only detail kept for a Fargate profile is its selectors' namespaces,
            // comma-joined.
            CloudResourceResponse(
                id = profile.fargateProfileArn() ?: profileName,
                name = profileName,
                kind = "Fargate profile",
                region = call.region,
                state = profile.statusAsString(),
                details = ResourceFormatter.toNonBlankMap(

                    "namespaces" to profile.selectors().joinToString(", ") { it.namespace() },
                ),
            )
        }

        val addonNames = client
            .listAddonsPaginator { it.clusterName(name) }
            .flatMap {
                onProgress("eks:ListAddons")
                it.addons()
            }
        val addons = addonNames.map { addonName ->
            onProgress("eks:DescribeAddon")
            val addon = client.describeAddon {
                it.clusterName(name).addonName(addonName)
            }.addon()

            // As with node groups, issues are set only for a non-empty health list.
            CloudResourceResponse(
                id = addon.addonArn() ?: addonName,
                name = addonName,
                kind = "add-on",
                region = call.region,
                state = addon.statusAsString(),
                details = ResourceFormatter.toNonBlankMap(
                    "version" to addon.addonVersion(),
                    "issues" to addon.health()?.issues()
                        ?.takeIf { it.isNotEmpty() }
                        ?.joinToString(", ") { "${it.codeAsString()}: ${it.message()}" },
                ),
            )
        }

        // Children are ordered as all node groups, then Fargate profiles, then add-ons; a cluster
        // with none of them yields an empty child list.
        return BrowseResult(properties, nodegroups + fargateProfiles + addons)
    }
}

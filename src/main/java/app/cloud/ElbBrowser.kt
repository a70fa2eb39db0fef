/*
 * Answers a browse request by its kind: a load balancer opens into its target groups and
 * listeners, a target group opens into its registered targets, and any other kind fails with a 400
 * coded exception. Before each AWS call the code reports that call's name through the progress
 * callback. For a paginated call it reports once per page, and for health lookups once per target
 * group. Each target group's health comes from counting its targets in the "healthy" state. Two
 * comparators then order the entries so the least healthy come first.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client
import software.amazon.awssdk.services.elasticloadbalancingv2.model.Action
import software.amazon.awssdk.services.elasticloadbalancingv2.model.Listener
import software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroup

/**
 * Opens a load balancer into its listeners and target groups, and a target group into its
 * registered targets.
 */
object ElbBrowser {

    fun browse(
        client: ElasticLoadBalancingV2Client,
        call: BrowseCall,
        progress: (String) -> Unit,
    ): BrowseResult = when (call.kind) {
        "load balancer" -> browseLoadBalancers(client, call, progress)
        "target group" -> browseTargets(client, call, progress)
        else -> throw CodedException(400, "A ${call.kind} does not open.")
    }

    /**
     * Lists the listeners and the target groups of one load balancer, each target group carrying
     * the health of the targets registered to it.
     */
    private fun browseLoadBalancers(
        client: ElasticLoadBalancingV2Client,
        call: BrowseCall,
        progress: (String) -> Unit,
    ): BrowseResult {
        progress("elb:DescribeLoadBalancers")
        // The call id is used as the load balancer ARN; first() throws if the response lists no
        // load balancer.
        val loadBalancer = client.describeLoadBalancers { it.loadBalancerArns(call.id) }.loadBalancers().first()
        // Zones and security groups are joined with ", ". An empty list gives a blank string,
        // which the map drops, as it drops null fields.
        val facts = ResourceFormatter.toNonBlankMap(
            "state" to loadBalancer.state()?.codeAsString(),
            "type" to loadBalancer.typeAsString(),
            "scheme" to loadBalancer.schemeAsString(),
            "dns" to loadBalancer.dnsName(),
            "vpc" to loadBalancer.vpcId(),
            "zones" to loadBalancer.availabilityZones().joinToString { it.zoneName() },
            "securityGroups" to loadBalancer.securityGroups().joinToString(),
            "created" to loadBalancer.createdTime(),
        )

        val listeners = ArrayList<Listener>()
        // Every page is gathered into the list before any listener is mapped.
        client.describeListenersPaginator { it.loadBalancerArn(call.id) }
            .forEach {
                progress("elb:DescribeListeners")
                listeners += it.listeners()
            }
        val listenerResources = listeners.map { listener ->
            val certificates = listener.certificates().size
            // The name joins protocol and port, for example "HTTPS 443". A certificate count of
            // zero becomes null, so it is left out of the details.
            CloudResourceResponse(
                id = listener.listenerArn(),
                name = "${listener.protocolAsString()} ${listener.port()}",
                kind = "listener",
                region = call.region,
                state = null,
                details = ResourceFormatter.toNonBlankMap(
                    "action" to listener.defaultActions().joinToString { describeAction(it) },
                    "certificates" to certificates.takeIf { it > 0 },
                ),
            )
        }

        val targetGroups = ArrayList<TargetGroup>()
        client.describeTargetGroupsPaginator { it.loadBalancerArn(call.id) }
            .forEach {
                progress("elb:DescribeTargetGroups")
                targetGroups += it.targetGroups()
            }
        val targetGroupResources = targetGroups.map { group ->
            progress("elb:DescribeTargetHealth")
            // This makes one extra request per target group, so a load balancer with five groups
            // costs five health calls.
            val targets = client.describeTargetHealth { it.targetGroupArn(group.targetGroupArn()) }
                .targetHealthDescriptions()
            // A target with no health record counts as not healthy.
            val healthy = targets.count { it.targetHealth()?.stateAsString() == "healthy" }
            CloudResourceResponse(
                id = group.targetGroupArn(),
                name = group.targetGroupName(),
                kind = "target group",
                region = call.region,
                state = when {
                    // The empty check must come first, because with no targets healthy and
                    // targets.size are both 0 and the group would read as "healthy". For example,
                    // 2 healthy of 3 targets gives "degraded" and the detail "2/3 healthy".
                    targets.isEmpty() -> "no targets"
                    healthy == targets.size -> "healthy"
                    healthy == 0 -> "unhealthy"
                    else -> "degraded"
                },
                details = ResourceFormatter.toNonBlankMap(
                    "targets" to "$healthy/${targets.size} healthy",
                    "protocol" to "${group.protocolAsString()} ${group.port()}",
                    "type" to group.targetTypeAsString(),
                    "healthCheck" to group.healthCheckPath(),
                ),
            )
        }

        // Target groups come first, worst health first, followed by the listeners.
        return BrowseResult(
            entries = targetGroupResources.sortedWith(HealthRankComparator()) + listenerResources,
            details = facts,
        )
    }

    private fun describeAction(action: Action): String {
        // An action with no target group shows only its type. An action with one shows its type
        // followed by an arrow and the ARN's last segment.
        val target = action.targetGroupArn()?.let { " → ${ResourceFormatter.shortArn(it)}" }.orEmpty()
        return action.typeAsString() + target
    }

    private fun browseTargets(
        client: ElasticLoadBalancingV2Client,
        call: BrowseCall,
        progress: (String) -> Unit,
    ): BrowseResult {
        progress("elb:DescribeTargetHealth")
        // Here the call id is the target group ARN, and one call returns all its targets.
        val targets = client.describeTargetHealth { it.targetGroupArn(call.id) }.targetHealthDescriptions()
        val resources = targets.map { description ->
            val target = description.target()
            // The target id and port form both the entry id and its name.
            val address = "${target.id()}:${target.port()}"
            val health = description.targetHealth()
            CloudResourceResponse(
                id = address,
                name = address,
                kind = "target",
                region = call.region,
                state = health?.stateAsString(),
                details = ResourceFormatter.toNonBlankMap(
                    "reason" to health?.reasonAsString(),
                    "description" to health?.description(),
                    "zone" to target.availabilityZone(),
                ),
            )
        }
        return BrowseResult(entries = resources.sortedWith(HealthyLastComparator()))
    }

    // Health states ranked worst first; a state not listed here ranks last.
    private val stateRanks = mapOf("unhealthy" to 0, "degraded" to 1, "no targets" to 2, "healthy" to 3)

    /**
     * Null or unlisted states rank 9, after "healthy" at 3. Because sortedWith is stable, groups
     * with the same rank keep the order the API returned them in.
     */
    private class HealthRankComparator : Comparator<CloudResourceResponse> {
        override fun compare(a: CloudResourceResponse, b: CloudResourceResponse) =
            compareValues(stateRanks[a.state] ?: 9, stateRanks[b.state] ?: 9)
    }

    /**
     * Puts the healthy targets after all the others.
     */
    private class HealthyLastComparator : Comparator<CloudResourceResponse> {
        /**
         * false sorts before true, so every target not in the "healthy" state, a null state
         * included, comes first. The stable sort keeps the API order inside each half.
         */
        override fun compare(a: CloudResourceResponse, b: CloudResourceResponse) =
            compareValues(a.state == "healthy", b.state == "healthy")
    }
}

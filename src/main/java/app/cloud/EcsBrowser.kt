/*
 * Turns a BrowseCall into a BrowseResult by querying ECS through the AWS SDK client. browse picks
 * a branch from the call's kind. A cluster lists its service ARNs page by page, describes them in
 * chunks of ten and maps each one to a row whose state comes from serviceStatus. A service first
 * finds its cluster and describes itself, then lists its running and stopped task ARNs, describes
 * them in chunks of a hundred and returns the service's details plus task and event rows. The
 * progress callback receives the ECS action name once per page or request.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.ecs.EcsClient
import software.amazon.awssdk.services.ecs.model.DesiredStatus

/**
 * Browsing ECS: a cluster opens to its services, a service opens to its tasks and events.
 */
object EcsBrowser {

    // Sort rank of a service row's state; states not listed sort last.
    private val stateRanks = mapOf("degraded" to 0, "DRAINING" to 1, "running" to 2)

    /**
     * Only these two kinds open; any other kind, a task included, throws with code 400. For a
     * cluster, call.id is passed on as the cluster identifier.
     */
    fun browse(ecs: EcsClient, call: BrowseCall, progress: (String) -> Unit): BrowseResult =
        when (call.kind) {
            "ECS cluster" -> browseCluster(ecs, call.id, call.region, progress)
            "ECS service" -> browseService(ecs, call, progress)
            else -> throw CodedException(400, "An ECS ${call.kind} does not open.")
        }

    /**
     * Lists the services of a cluster, the degraded ones first.
     */
    private fun browseCluster(
        ecs: EcsClient, cluster: String, region: String?, progress: (String) -> Unit,
    ): BrowseResult {
        val arns = mutableListOf<String>()
        // The SDK paginator fetches each further page as the loop advances, so progress fires once
        // per page, after that page has arrived.
        for (page in ecs.listServicesPaginator { it.cluster(cluster) }) {
            progress("ecs:ListServices")
            arns += page.serviceArns()
        }
        // Services are described ten at a time.
        val services = arns.chunked(10).flatMap { chunk ->
            progress("ecs:DescribeServices")
            // For example, 23 ARNs become chunks of 10, 10 and 3, making three DescribeServices
            // calls. Only services() is read, so any entries in the response's failures list
            // produce no row.
            ecs.describeServices { it.cluster(cluster).services(chunk) }.services()
        }
        // Rows are ranked through stateRanks: "degraded" 0, "DRAINING" 1, "running" 2, any other
        // state 9. sortedBy is stable, so rows with equal rank keep their describe order.
        return BrowseResult(
            entries = services.map { service ->
                val rollout = service.deployments().firstOrNull { it.status() == "PRIMARY" }
                    ?.rolloutStateAsString()
                // The rollout comes from the first PRIMARY deployment. The tasks text for running
                // 2, desired 3 and pending 1 reads "2/3 running, 1 pending"; a pending count of
                // zero or null drops the suffix. When the launch type is null, the
                // capacity-provider names are joined instead.
                CloudResourceResponse(
                    id = service.serviceArn(),
                    name = service.serviceName(),
                    kind = "ECS service",
                    region = region,
                    state = serviceStatus(service.status(), service.desiredCount(), service.runningCount()),
                    details = ResourceFormatter.toNonBlankMap(
                        "tasks" to "${service.runningCount()}/${service.desiredCount()} running" +
                            service.pendingCount()?.takeIf { it > 0 }?.let { ", $it pending" }.orEmpty(),
                        "rollout" to rollout,
                        "taskDefinition" to ResourceFormatter.shortArn(service.taskDefinition()),
                        "launch" to (service.launchTypeAsString()
                            ?: service.capacityProviderStrategy().joinToString { it.capacityProvider() }),
                        // Only shown while more than one deployment is in progress.
                        "deployments" to service.deployments().size.takeIf { it > 1 },
                        "cluster" to cluster,
                    ),
                )
            }.sortedBy { stateRanks[it.state] ?: 9 },
        )
    }

    /**
     * Shows a service: its details, its tasks (running and stopped) and its recent events.
     */
    private fun browseService(
        ecs: EcsClient, call: BrowseCall, progress: (String) -> Unit,
    ): BrowseResult {
        // The call's parent is used first and the service ARN second; if neither gives a cluster,
        // the call fails with code 400.
        val cluster = call.parent ?: clusterFromArn(call.id)
            ?: throw CodedException(400, "Say which cluster the ECS service ${call.name ?: call.id} is in.")
        progress("ecs:DescribeServices")
        // The service is looked up by call.id within that cluster; an empty services list leads to
        // a 404.
        val service = ecs.describeServices { it.cluster(cluster).services(call.id) }
            .services().firstOrNull()
            ?: throw CodedException(404, "There is no ECS service ${call.name ?: call.id} in $cluster.")
        val region = call.region

        // Tasks are listed one desired status at a time.
        val taskArns = mutableListOf<String>()
        // Each ListTasks request filters on a single desired status, so two passes run, and the
        // RUNNING ARNs come before the STOPPED ones.
        for (status in listOf(DesiredStatus.RUNNING, DesiredStatus.STOPPED)) {
            for (page in ecs.listTasksPaginator {
                it.cluster(cluster).serviceName(service.serviceName()).desiredStatus(status)
            }) {
                progress("ecs:ListTasks")
                taskArns += page.taskArns()
            }
        }
        // Tasks are described a hundred at a time.
        val tasks = taskArns.distinct().chunked(100).flatMap { chunk ->
            progress("ecs:DescribeTasks")
            // distinct() keeps a task that shows up in both passes from being described twice. For
            // example, 250 ARNs make chunks of 100, 100 and 50.
            ecs.describeTasks { it.cluster(cluster).tasks(chunk) }.tasks()
        }
        // Unlike the cluster rows, the pending count here is always appended, so a full service
        // reads "3/3 running, 0 pending". Each deployment is written as status, short task
        // definition, running/desired and, when present, its rollout state.
        return BrowseResult(
            details = ResourceFormatter.toNonBlankMap(
                "status" to service.status(),
                "tasks" to "${service.runningCount()}/${service.desiredCount()} running" +
                    ", ${service.pendingCount()} pending",
                "taskDefinition" to ResourceFormatter.shortArn(service.taskDefinition()),
                "launch" to service.launchTypeAsString(),
                "deployments" to service.deployments().joinToString { deployment ->
                    "${deployment.status()} " +
                        "${ResourceFormatter.shortArn(deployment.taskDefinition())}: " +
                        "${deployment.runningCount()}/${deployment.desiredCount()}" +
                        deployment.rolloutStateAsString()?.let { " $it" }.orEmpty()
                },
                "loadBalancers" to service.loadBalancers().joinToString { balancer ->
                    ResourceFormatter.shortArn(balancer.targetGroupArn())
                        ?: balancer.loadBalancerName()
                },
                "created" to service.createdAt(),
            ),
            // Tasks first, newest started first; events after, in the order the service gives them.
            entries = tasks.sortedByDescending { it.startedAt() ?: it.createdAt() }.map { task ->
                CloudResourceResponse(
                    id = task.taskArn(),
                    name = ResourceFormatter.shortArn(task.taskArn()) ?: task.taskArn(),
                    kind = "task",
                    region = region,
                    state = task.lastStatus(),
                    details = ResourceFormatter.toNonBlankMap(
                        "health" to task.healthStatusAsString()?.takeIf { it != "UNKNOWN" },
                        "started" to task.startedAt(),
                        "stopped" to task.stoppedAt(),
                        "stoppedReason" to task.stoppedReason(),
                        "taskDefinition" to ResourceFormatter.shortArn(task.taskDefinitionArn()),
                        "cpu" to task.cpu(),
                        "memory" to task.memory(),
                        "zone" to task.availabilityZone(),
                        "containers" to task.containers().joinToString { container ->
                            "${container.name()}: ${container.lastStatus()}" +
                                container.exitCode()?.let { " (exit $it)" }.orEmpty() +
                                container.reason()?.let { " $it" }.orEmpty()
                        },
                    ),
                )
            } + service.events().map { event ->
                // The event's message is shown as the row's name.
                CloudResourceResponse(
                    id = event.id(),
                    name = event.message(),
                    kind = "event",
                    region = region,
                    state = null,
                    details = ResourceFormatter.toNonBlankMap("at" to event.createdAt()),
                )
            },
        )
    }

    /** An active service with fewer running tasks than desired is degraded. */
    private fun serviceStatus(status: String, desired: Int?, running: Int?): String = when {
        // Any status other than ACTIVE, such as DRAINING, is returned unchanged. Null counts count
        // as 0, so ACTIVE with desired 3 and running 2 gives "degraded", while ACTIVE with both
        // counts null gives "running".
        status != "ACTIVE" -> status
        (running ?: 0) < (desired ?: 0) -> "degraded"
        else -> "running"
    }

    /**
     * The cluster name inside a service ARN of the form `...:service/cluster/name`, or null.
     */
    private fun clusterFromArn(arn: String): String? {
        // For "...:service/web/api" the tail is "web/api". When ":service/" is missing, the tail
        // is empty.
        val tail = arn.substringAfter(":service/", "")
        val parts = tail.split('/')
        // "web/api" splits into ["web", "api"] and yields "web". A short ARN ending ":service/api"
        // gives one part, and an empty tail gives [""]; both return null.
        return if (parts.size == 2) parts[0] else null
    }
}

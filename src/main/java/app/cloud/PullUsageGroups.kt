package app.cloud

import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.cloud.usage.HourlySeries
import com.altatix.cloud.usage.PulledResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Pulls usage for the selected resources. Resources that have a usage target, a metric name and a
 * region are grouped by region, and the groups are pulled in parallel, at most four at a time.
 * Notes returned by the groups are added to [notes]. Returns the merged series and the set of keys
 * of the groups that returned series.
 */
class PullUsageGroups(
    private val pulled: List<PulledResource>,
    private val notes: MutableList<String>,
    private val repository: CloudUsageRepository,
    private val connection: CloudConnectionResponse,
    private val days: Int,
) {
    suspend fun runSuspend(scope: CoroutineScope): Pair<List<Pair<String, HourlySeries>>, Set<String>> {
        // One pool of four permits is handed to every group, so no more than four group pulls run
        // at once.
        val semaphore = Semaphore(4)
        // Resources lacking a usage target, a metric name or a region are dropped; groupBy keeps
        // regions in first-seen order.
        val groups = pulled
            .mapNotNull { resource ->
                UsageTargets.findTarget(resource.service, resource.resource)?.let { target ->
                    target.metricName.resolve(resource.resource.id, resource.resource.name)?.let { metric ->
                        resource.resource.region?.let { region -> Triple(region, target, metric) }
                    }
                }
            }
            .groupBy { it.first }
        // One async per region; awaitAll fails if any group throws.
        val results = groups
            .map { (region, targets) ->
                scope.async {
                    semaphore.withPermit {
                        repository.pullGroup(targets, connection, region, days)
                    }
                }
            }
            .awaitAll()
        notes += results.mapNotNull { it.third }
        val series = results.flatMap { it.second ?: emptyList() }
        // A null series leaves the key out of the fetched set, but an empty list still counts as
        // fetched.
        val fetched = results.filter { it.second != null }.map { it.first }.toSet()
        return series to fetched
    }
}

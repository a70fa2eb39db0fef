package app.cloud

import com.altatix.client.response.cloud.usage.CloudUsageFindingResponse
import com.altatix.cloud.usage.PulledResource
import com.altatix.cloud.usage.UsageSummary
import java.time.Instant
import java.util.Locale

/**
 * Turns usage summaries into findings (see [CloudUsageFindingResponse]), each with a verdict:
 *  - idle:      the signal is flat to zero over the window
 *  - stopped:   an EC2 or RDS instance is stopped
 *  - underused: a clear load indicator is very low
 *  - in-use:    a resource with no other finding, with its usage figures
 */
object FindingAnalyzer {

  private val verdicts = listOf("idle", "stopped", "underused", "in-use")
  private val confidences = listOf("high", "medium", "low")

  fun analyze(
    connectionId: String,
    resources: List<PulledResource>,
    summaries: List<UsageSummary>,
    windowDays: Int,
    regions: Set<String>,
    now: Instant
  ): List<CloudUsageFindingResponse> {
    // With duplicate keys, associateBy keeps the last summary.
    val summaryIndex = summaries.associateBy { Triple(it.region, it.resource, it.signal) }
    val summariesByResource = summaries.groupBy { it.region to it.resource }
    // The Long literal keeps the multiplication in Long. For example, 14 days is 1,209,600 seconds
    // before now.
    val ctx = FindingContext(connectionId, summaryIndex, summariesByResource, windowDays, regions, now.minusSeconds(windowDays * 86_400L))
    val replicationGroups = resources
      .filter { it.service == "elasticache" && it.resource.kind == "replication group" }
      .associateBy { it.resource.name to it.resource.region }
    val single = resources.flatMap { resource ->
      when (resource.service) {
        "lambda" -> listOfNotNull(
          ctx.unusedFinding(resource, "lambda.invocations", "lambda.no-invocations", "low",
            "No invocation in $windowDays days; an idle function costs nothing")
        )

        "rds" -> listOfNotNull(ctx.rdsFinding(resource))
        // An SQS queue is idle when nothing was sent.
        "sqs" -> listOfNotNull(
          ctx.unusedFinding(resource, "sqs.sent", "sqs.no-messages", "low",
            "No message sent in $windowDays days; an idle queue costs nothing")
        )

        "ec2" -> listOfNotNull(ctx.ec2Finding(resource))
        "elb" -> listOfNotNull(ctx.elbFinding(resource))
        "dynamodb" -> listOfNotNull(ctx.dynamoDbFinding(resource))
        else -> emptyList()
      }
    }
    // The clusters of a replication group are judged together, under the group.
    val elastiCacheGroups = resources
      .filter { it.service == "elasticache" && it.resource.kind == "cache cluster" }
      .groupBy { cluster ->
        cluster.resource.details["replicationGroup"]
          ?.let { replicationGroups[it to cluster.resource.region] } ?: cluster
      }
    val elastiCache = elastiCacheGroups
      .mapNotNull { (subject, clusters) -> ctx.elastiCacheFinding(subject, clusters) }
    val findings = single + elastiCache
    val reported = findings.map { it.region to it.resource }.toSet()
    // A resource with no finding still reports its usage figures. The clusters
    // of one replication group report together, under the group.
    val targets = resources
      .filter { it.service != "elasticache" && UsageTargets.findTarget(it.service, it.resource) != null }
      .map { it to listOf(it) }
    // Elasticache clusters are left out of the targets above and enter here once per group. A
    // cluster with no known replication group is its own subject.
    val usageFindings = (targets + elastiCacheGroups.toList())
      .filter { (subject, _) -> (subject.resource.region to subject.resource.id) !in reported }
      .map { (subject, subjects) -> ctx.summarizeUsage(subject, subjects) }
    // Sorting follows the list index of verdict and then confidence. A value missing from either
    // list gets -1 and sorts first.
    return (findings + usageFindings).sortedWith(
      compareBy({ verdicts.indexOf(it.verdict) }, { confidences.indexOf(it.confidence) }, { it.service }, { it.name })
    )
  }

  private class FindingContext(
    private val connectionId: String,
    private val summaryIndex: Map<Triple<String, String, String>, UsageSummary>,
    private val summariesByResource: Map<Pair<String, String>, List<UsageSummary>>,
    private val windowDays: Int,
    private val regions: Set<String>,
    private val cutoff: Instant
  ) {

    fun summary(resource: PulledResource, signal: String): UsageSummary? =
      UsageTargets.metricNameFor(resource.service, resource.resource)
        ?.let { summaryIndex[Triple(resource.resource.region ?: "", it, signal)] }

    /**
     * True only for a non-null summary covering at least 7 days. The "!!" after each call relies
     * on that.
     */
    fun coversWeek(summary: UsageSummary?) = summary != null && summary.days >= 7

    /** A resource old enough to judge that shows no use of the signal is idle. */
    fun unusedFinding(
      resource: PulledResource, signal: String, rule: String, confidence: String, description: String
    ): CloudUsageFindingResponse? {
      if (UsageTargets.findTarget(resource.service, resource.resource) == null || !isOlderThanWindow(resource)) return null
      val summary = summary(resource, signal)
      // A missing summary counts as no use. Only a positive total keeps the resource out.
      if (summary != null && summary.total > 0.0) return null
      return createFinding(resource, "idle", rule, description, confidence)
    }

    /** A database with at least a week of history and 5 % of CPU on the busiest day has work to do. */
    fun rdsFinding(resource: PulledResource): CloudUsageFindingResponse? {
      if (resource.resource.kind != "DB instance") return null
      // A stopped instance is reported whatever its age or metric history.
      if (resource.resource.state == "stopped") {
        return createFinding(
          resource, "stopped", "rds.stopped",
          "Stopped: still pays for its storage, and AWS starts it again after seven days", "high"
        )
      }
      val connections = summary(resource, "rds.connections")
      val cpu = summary(resource, "rds.cpu_pct")
      val detail = cpu?.let { "; CPU peak ${formatValue(it.peak)} %" }.orEmpty()
      return when {
        // An exact zero connection peak wins over the low-CPU rule, so an unused database is idle
        // rather than underused.
        coversWeek(connections) && connections!!.peak == 0.0 -> createFinding(
          resource, "idle", "rds.no-connections",
          "No connection in ${connections.days} days$detail", "high", peak = cpu?.peak
        )

        coversWeek(cpu) && cpu!!.peak < 5.0 -> createFinding(
          resource, "underused", "rds.low-cpu",
          "CPU peak ${formatValue(cpu.peak)} % (daily average) in ${cpu.days} days" +
            connections?.let { "; at most ${formatValue(it.peak)} connections" }.orEmpty(),
          "medium", peak = cpu.peak
        )

        else -> null
      }
    }

    /**
     * A cache that served no key over a full week is idle; one with very low
     * CPU and memory load is underused.
     */
    fun elastiCacheFinding(
      resource: PulledResource, clusters: List<PulledResource>
    ): CloudUsageFindingResponse? {
      val hits = clusters.mapNotNull { summary(it, "cache.hits") }
      val misses = clusters.mapNotNull { summary(it, "cache.misses") }
      val commands = hits + misses
      val cpu = clusters.mapNotNull { summary(it, "cache.cpu_pct") }
      val memory = clusters.mapNotNull { summary(it, "cache.memory_pct") }
      val connections = clusters.mapNotNull { summary(it, "cache.connections") }
      // A single cluster adds nothing. Three clusters give " across 3 nodes".
      val nodeCount = if (clusters.size == 1) "" else " across ${clusters.size} nodes"
      // The highest CPU or memory peak over all nodes, or null when neither was read.
      val load = (cpu + memory).maxOfOrNull { it.peak }
      val detail = connections.takeIf { it.isNotEmpty() }?.let { "; at most ${formatValue(it.maxOf { s -> s.peak })} connections" }.orEmpty()
      return when {
        // Every hit and miss series must cover 7 days, and the sum across all nodes must be
        // exactly zero. With no series at all, the cache is not called idle.
        commands.isNotEmpty() && commands.all { it.days >= 7 } && commands.sumOf { it.total } == 0.0 ->
          createFinding(
            resource, "idle", "cache.no-commands",
            "No key read in ${commands.maxOf { it.days }} days$nodeCount (0 hits, 0 misses)$detail",
            "high", peak = load
          )

        // Both CPU and memory series must exist. The CPU peak must stay under 5 % and the memory
        // peak under 10 %.
        cpu.isNotEmpty() && memory.isNotEmpty() && cpu.all { it.days >= 7 } &&
          cpu.maxOf { it.peak } < 5.0 && memory.maxOf { it.peak } < 10.0 ->
          createFinding(
            resource, "underused", "cache.low-load",
            "Engine CPU peak ${formatValue(cpu.maxOf { it.peak })} % and memory peak " +
              "${formatValue(memory.maxOf { it.peak })} % in ${cpu.maxOf { it.days }} days$nodeCount",
            "medium", peak = load
          )

        else -> null
      }
    }

    /** A DynamoDB table with no read or write is idle. */
    fun dynamoDbFinding(resource: PulledResource): CloudUsageFindingResponse? {
      if (resource.resource.kind != "table" || !isOlderThanWindow(resource)) return null
      // A missing summary counts as zero reads or writes.
      val reads = summary(resource, "dynamodb.read_units")?.total ?: 0.0
      val writes = summary(resource, "dynamodb.write_units")?.total ?: 0.0
      return if (reads > 0 || writes > 0) null else createFinding(
        resource, "idle", "dynamodb.no-reads-or-writes",
        "Nothing read or written in $windowDays days; a provisioned table still pays for its capacity",
        "medium"
      )
    }

    /** A load balancer with no request at all is idle; one that served even one stays in use. */
    fun elbFinding(resource: PulledResource): CloudUsageFindingResponse? {
      // A load balancer with no metric name gets no finding, not even an idle one.
      if (UsageTargets.metricNameFor(resource.service, resource.resource) == null) return null
      return unusedFinding(resource, "lb.requests", "lb.no-requests", "high", "No request in $windowDays days")
    }

    /** A stopped EC2 instance is reported as such; a running one with very low CPU is underused. */
    fun ec2Finding(resource: PulledResource): CloudUsageFindingResponse? {
      if (resource.resource.kind != "EC2 instance") return null
      if (resource.resource.state == "stopped") {
        return createFinding(
          resource, "stopped", "ec2.stopped",
          "Stopped: still pays for its volumes and any Elastic IP", "high"
        )
      }
      // States other than stopped and running give no finding.
      if (resource.resource.state != "running") return null
      val cpu = summary(resource, "ec2.cpu_pct")
      return if (coversWeek(cpu) && cpu!!.peak < 5.0) createFinding(
        resource, "underused", "ec2.low-cpu",
        "CPU peak ${formatValue(cpu.peak)} % (daily average) in ${cpu.days} days",
        "medium", peak = cpu.peak
      ) else null
    }

    fun createFinding(
      resource: PulledResource, verdict: String, rule: String, description: String, confidence: String,
      peak: Double? = null
    ) = CloudUsageFindingResponse(
      connectionId,
      resource.resource.region, resource.service, resource.resource.kind,
      resource.resource.id, resource.resource.name, verdict,
      rule, description, confidence, peak
    )

    /**
     * Only resources in a checked region qualify; one with no readable creation
     * time counts as older than the window.
     */
    fun isOlderThanWindow(resource: PulledResource): Boolean {
      // A null region becomes "", which matches only if the checked regions contain "".
      val region = resource.resource.region ?: ""
      if (region !in regions) return false
      // A missing or unparsable "created" value gives null, and "!= false" turns that null into
      // true, so such a resource is judged. Only a parsable ISO-8601 instant before the cutoff, or
      // any instant after it, decides otherwise.
      return resource.resource.details["created"]
        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?.isBefore(cutoff) != false
    }

    /** One figure per label, in label order. */
    fun summarizeUsage(resource: PulledResource, subjects: List<PulledResource>): CloudUsageFindingResponse {
      val summaries = subjects.flatMap {
        UsageTargets.metricNameFor(it.service, it.resource)
          ?.let { metric -> summariesByResource[(it.resource.region ?: "") to metric] }.orEmpty()
      }
      // Labels come out in sorted order. The stat of the first reading decides how all of them
      // combine: totals of 3 and 4 under "Sum" give "label 7", and other stats give the highest
      // peak.
      val parts = summaries.groupBy { it.label }.toSortedMap().map { (label, readings) ->
        // Work amounts are added up, never averaged.
        if (readings.first().stat == "Sum") {
          "$label ${formatValue(readings.sumOf { it.total })}"
        } else {
          "$label peak ${formatValue(readings.maxOf { it.peak })}${unitSuffix(readings.first().unit)}"
        }
      }
      val description = if (parts.isEmpty()) "No usage figure was read in $windowDays days"
      else "${parts.joinToString("; ")} in ${summaries.maxOf { it.days }} days"
      return createFinding(
        resource, "in-use", "in-use", description, "medium",
        peak = summaries.filter { it.unit == "%" }.maxOfOrNull { it.peak }
      )
    }

    private fun unitSuffix(unit: String) = if (unit == "%") " %" else if (unit.isBlank()) "" else " $unit"
  }

  /** One decimal, without a trailing ".0". */
  fun formatValue(value: Double): String =
    String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0")
}

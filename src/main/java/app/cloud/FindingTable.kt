/*
 * Maps the findings table through Exposed: one row per judged resource, naming the rule, evidence
 * and confidence behind its verdict, with no primary key declared.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** A resource's verdict, with the rule and evidence behind it. */
object FindingTable : Table("findings") {
    val connection = text("connection")
    /**
     * Region is nullable, so a finding may carry no region.
     */
    val region = text("region").nullable()
    val service = text("service")
    val kind = text("kind")
    val resource = text("resource")
    val name = text("name")
    val verdict = text("verdict")
    val rule = text("rule")
    val evidence = text("evidence")
    val confidence = text("confidence")
    /**
     * Peak percentage, size, nodes and hourly price are all nullable and may be left unset.
     */
    val peakPct = double("peak_pct").nullable()
    val size = text("size").nullable()
    val nodes = integer("nodes").nullable()
    val hourlyUsd = double("hourly_usd").nullable()
}

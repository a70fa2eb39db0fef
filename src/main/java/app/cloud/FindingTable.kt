package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** A resource's verdict, with the rule and evidence behind it. */
object FindingTable : Table("findings") {
    val connectionColumn = text("connection")
    /**
     * Region may be null here, unlike in MetricTable.
     */
    val regionColumn = text("region").nullable()
    val serviceColumn = text("service")
    val kindColumn = text("kind")
    val resourceColumn = text("resource")
    val nameColumn = text("name")
    val verdictColumn = text("verdict")
    val ruleColumn = text("rule")
    val evidenceColumn = text("evidence")
    val confidenceColumn = text("confidence")
    /**
     * Peak, size, nodes and hourly cost are all nullable, so a finding can be stored with none of
     * them.
     */
    val peakPctColumn = double("peak_pct").nullable()
    val sizeColumn = text("size").nullable()
    val nodesColumn = integer("nodes").nullable()
    val hourlyUsdColumn = double("hourly_usd").nullable()
}

/*
 * Maps the resources table through Exposed: one row per inventoried resource from a pull, with
 * identity, state, free-text details and optional ARN, owner, size, node count and hourly price.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** The resource inventory from a pull. */
object ResourceTable : Table("resources") {
    val connection = text("connection")
    val account = text("account").nullable()
    val region = text("region").nullable()
    val service = text("service")
    val kind = text("kind")
    val id = text("id")
    val name = text("name")
    val state = text("state").nullable()
    val details = text("details")
    /**
     * Pulled time is a long with no default and must be supplied on insert.
     */
    val pulledAt = long("pulled_at")
    val arn = text("arn").nullable()
    val metricName = text("metric_name").nullable()
    val owner = text("owner").nullable()
    /**
     * Tags default to the literal {}, so a row inserted without tags still holds that text.
     */
    val tags = text("tags").default("{}")
    val size = text("size").nullable()
    val nodes = integer("nodes").nullable()
    val hourlyUsd = double("hourly_usd").nullable()
}

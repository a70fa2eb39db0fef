package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** The resource inventory from a pull. */
object ResourceTable : Table("resources") {
    val connectionColumn = text("connection")
    val accountColumn = text("account").nullable()
    val regionColumn = text("region").nullable()
    val serviceColumn = text("service")
    val kindColumn = text("kind")
    /**
     * There is no primary key or unique index, so the same id can appear in several rows, each
     * with its own pulledAt.
     */
    val idColumn = text("id")
    val nameColumn = text("name")
    val stateColumn = text("state").nullable()
    val detailsColumn = text("details")
    val pulledAtColumn = long("pulled_at")
    val arnColumn = text("arn").nullable()
    val metricNameColumn = text("metric_name").nullable()
    val ownerColumn = text("owner").nullable()
    /**
     * Defaults to the literal {}, so rows inserted without tags still fill this non-null column.
     */
    val tagsColumn = text("tags").default("{}")
    val sizeColumn = text("size").nullable()
    val nodesColumn = integer("nodes").nullable()
    val hourlyUsdColumn = double("hourly_usd").nullable()
}

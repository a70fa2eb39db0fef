/*
 * Maps the metrics table through Exposed, storing one numeric sample per resource, signal and
 * statistic, timestamped both as a long and as text hour and day.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Time-series metric samples. */
object MetricTable : Table("metrics") {
    val connection = text("connection")
    val region = text("region")
    val service = text("service")
    val resource = text("resource")
    val signal = text("signal")
    val label = text("label")
    val unit = text("unit")
    val stat = text("stat")
    val at = long("at")
    val hour = text("hour")
    /**
     * Day has a default, so inserts may omit it, unlike hour.
     */
    val day = text("day").default("")
    val value = double("value")
}

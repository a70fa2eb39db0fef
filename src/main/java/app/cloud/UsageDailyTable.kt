/*
 * Maps the usage_daily table through Exposed, holding one value per resource, signal, statistic
 * and text day, alongside the same descriptive columns as metric samples.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** One daily metric value per resource and signal. */
object UsageDailyTable : Table("usage_daily") {
    val connection = text("connection")
    val region = text("region")
    val service = text("service")
    val resource = text("resource")
    val signal = text("signal")
    val label = text("label")
    val unit = text("unit")
    val stat = text("stat")
    val day = text("day")
    /**
     * At defaults to 0, so rows written with only a day still insert.
     */
    val at = long("at").default(0)
    val value = double("value")
}

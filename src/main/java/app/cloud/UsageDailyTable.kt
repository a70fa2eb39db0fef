package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** One daily metric value per resource and signal. */
object UsageDailyTable : Table("usage_daily") {
    val connectionColumn = text("connection")
    val regionColumn = text("region")
    val serviceColumn = text("service")
    val resourceColumn = text("resource")
    val signalColumn = text("signal")
    val labelColumn = text("label")
    val unitColumn = text("unit")
    val statColumn = text("stat")
    val dayColumn = text("day")
    /**
     * Defaults to 0, so rows inserted with only a day read back as timestamp 0.
     */
    val atColumn = long("at").default(0)
    val valueColumn = double("value")
}

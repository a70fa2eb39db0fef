package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Time-series metric samples. */
object MetricTable : Table("metrics") {
    val connectionColumn = text("connection")
    val regionColumn = text("region")
    val serviceColumn = text("service")
    val resourceColumn = text("resource")
    val signalColumn = text("signal")
    val labelColumn = text("label")
    val unitColumn = text("unit")
    val statColumn = text("stat")
    val atColumn = long("at")
    /**
     * Hour and day are stored as text, apart from the numeric at.
     */
    val hourColumn = text("hour")
    /**
     * The default lets rows inserted without a day still fill this non-null column.
     */
    val dayColumn = text("day").default("")
    val valueColumn = double("value")
}

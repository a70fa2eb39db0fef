package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Hourly prices per service, region, size, engine and multi-AZ setting. */
object PriceTable : Table("prices") {
    val serviceColumn = text("service")
    val regionColumn = text("region")
    val sizeColumn = text("size")
    /**
     * The non-null default matters here because engine is part of prices_key.
     */
    val engineColumn = text("engine").default("")
    val multiAzColumn = bool("multi_az").default(false)
    val hourlyUsdColumn = double("hourly_usd")
    val readAtColumn = long("read_at")

    /**
     * A second insert with the same five values violates prices_key.
     */
    init {
        uniqueIndex("prices_key", serviceColumn, regionColumn, sizeColumn, engineColumn, multiAzColumn)
    }
}

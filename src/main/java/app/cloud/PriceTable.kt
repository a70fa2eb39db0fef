package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Hourly prices per service, region, size, engine and multi-AZ setting. */
object PriceTable : Table("prices") {
    val service = text("service")
    val region = text("region")
    val size = text("size")
    /**
     * The non-null default matters here because engine is part of prices_key.
     */
    val engine = text("engine").default("")
    val multiAz = bool("multi_az").default(false)
    val hourlyUsd = double("hourly_usd")
    val readAt = long("read_at")

    /**
     * A second insert with the same five values violates prices_key.
     */
    init {
        uniqueIndex("prices_key", service, region, size, engine, multiAz)
    }
}

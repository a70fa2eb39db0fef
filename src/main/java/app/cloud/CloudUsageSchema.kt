package app.cloud

import com.altatix.sqlite.SqliteDatabase

object CloudUsageSchema {
    /**
     * Holds all ten tables of the cloudusage database under one schema, at version 6.
     */
    val schema = SqliteDatabase.Schema(
        version = 6,
        tables = listOf(
            PullTable,
            ResourceTable,
            MetricTable,
            UsageDailyTable,
            UsageTable,
            CostTable,
            ForecastTable,
            FindingTable,
            TagTable,
            PriceTable,
        ),
        name = "cloudusage",
    )
}

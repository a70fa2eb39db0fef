package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Monthly forecast per account, with an optional low/high range. */
object ForecastTable : Table("forecasts") {
    val account = text("account")
    /**
     * Keyed on account alone, so each account holds at most one forecast row, whatever its month.
     */
    override val primaryKey = PrimaryKey(account)
    val connection = text("connection")
    val month = text("month")
    val amount = double("amount")
    val currency = text("currency")
    val low = double("low").nullable()
    val high = double("high").nullable()
}

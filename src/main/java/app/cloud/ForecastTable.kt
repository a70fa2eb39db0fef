package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Monthly forecast per account, with an optional low/high range. */
object ForecastTable : Table("forecasts") {
    val accountColumn = text("account")
    /**
     * Keyed on account alone, so each account holds at most one forecast row, whatever its month.
     */
    override val primaryKey = PrimaryKey(accountColumn)
    val connectionColumn = text("connection")
    val monthColumn = text("month")
    val amountColumn = double("amount")
    val currencyColumn = text("currency")
    val lowColumn = double("low").nullable()
    val highColumn = double("high").nullable()
}

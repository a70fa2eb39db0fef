package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Cost amounts per account, connection, day and service. */
object CostTable : Table("costs") {
    val accountColumn = text("account")
    val connectionColumn = text("connection")
    val dayColumn = text("day")
    /**
     * Defaults to 0, so rows inserted without a timestamp read back as 0.
     */
    val atColumn = long("at").default(0)
    val serviceColumn = text("service")
    val amountColumn = double("amount")
    val currencyColumn = text("currency")
}

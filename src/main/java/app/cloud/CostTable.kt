package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Cost amounts per account, connection, day and service. */
object CostTable : Table("costs") {
    val account = text("account")
    val connection = text("connection")
    val day = text("day")
    /**
     * Defaults to 0, so rows inserted without a timestamp read back as 0.
     */
    val at = long("at").default(0)
    val service = text("service")
    val amount = double("amount")
    val currency = text("currency")
}

/*
 * Declares the Exposed mapping for the activity table, whose rows are keyed by the text id alone.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.Table

object ActivityTable : Table("activity") {

    val id = text("id")

    val connectionId = text("connection_id").nullable()

    val provider = text("provider")

    val operation = text("operation")

    val region = text("region").nullable()

    val at = long("at")

    val tookMs = long("took_ms")

    val outcome = text("outcome")

    /**
     * Nullable like connectionId and region, so a row may leave it empty.
     */
    val detail = text("detail").nullable()

    val askedBy = text("asked_by")

    override val primaryKey = PrimaryKey(id)
}

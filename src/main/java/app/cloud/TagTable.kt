package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Tag key/value pairs per resource. */
object TagTable : Table("tags") {
    val connectionColumn = text("connection")
    val accountColumn = text("account").nullable()
    val regionColumn = text("region").nullable()
    val serviceColumn = text("service")
    val resourceColumn = text("resource")
    val nameColumn = text("name")
    val ownerColumn = text("owner").nullable()
    /**
     * Each key/value pair is its own row, so a resource with three tags takes three rows.
     */
    val keyColumn = text("key")
    val valueColumn = text("value")
}

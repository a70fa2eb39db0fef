/*
 * Maps the tags table through Exposed, one row per key/value pair, stored with the resource's
 * connection, service, id, name and owner.
 */
package app.cloud

import org.jetbrains.exposed.v1.core.Table

/** Tag key/value pairs per resource. */
object TagTable : Table("tags") {
    val connection = text("connection")
    /**
     * Account, region and owner are nullable; key and value are not.
     */
    val account = text("account").nullable()
    val region = text("region").nullable()
    val service = text("service")
    val resource = text("resource")
    val name = text("name")
    val owner = text("owner").nullable()
    val key = text("key")
    val value = text("value")
}

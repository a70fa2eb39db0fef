package app.cloud

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** A usage line: one row per connection, region, service, resource, signal, label, unit and stat,
 * with its aggregates over the window from `from_at` to `to_at`. */
object UsageTable : Table("usage") {
  val connection = text("connection")
  val region = text("region")
  val service = text("service")
  val resource = text("resource")
  val signal = text("signal")
  val label = text("label")
  val unit = text("unit")
  val stat = text("stat")
  val days = integer("days")
  val average = double("average")
  val peak = double("peak")
  val total = double("total")
  /**
   * A row inserted without a window gets 0 in both from_at and to_at, so 0 stands for an
   * unrecorded bound.
   */
  val fromAt = long("from_at").default(0)
  val toAt = long("to_at").default(0)
}

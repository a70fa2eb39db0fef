/*
 * Orders RDS events newest first by date, undated events last.
 */
package app.cloud

import software.amazon.awssdk.services.rds.model.Event

internal class EventDateComparator : java.util.Comparator<Event> {
    override fun compare(a: Event, b: Event): Int = compareValues(b.date(), a.date())
}

/*
 * Sorts daily bill responses into ascending order by their day value.
 */
package app.cloud

import com.altatix.client.response.cloud.usage.CloudBillDayResponse

class DayComparator : Comparator<CloudBillDayResponse> {

    override fun compare(a: CloudBillDayResponse, b: CloudBillDayResponse): Int =
        compareValues(a.day, b.day)
}

/*
 * Sorts service bill responses by this month's amount, largest first, because the arguments are
 * swapped.
 */
package app.cloud

import com.altatix.client.response.cloud.usage.CloudBillServiceResponse

class ThisMonthComparator : Comparator<CloudBillServiceResponse> {

    override fun compare(a: CloudBillServiceResponse, b: CloudBillServiceResponse): Int =
        compareValues(b.thisMonth, a.thisMonth)
}

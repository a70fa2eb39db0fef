/*
 * Wraps a base service comparator and breaks its ties by last month's amount, largest first.
 */
package app.cloud

import com.altatix.client.response.cloud.usage.CloudBillServiceResponse

class LastMonthTieBreakComparator(
    private val base: Comparator<CloudBillServiceResponse>
) : Comparator<CloudBillServiceResponse> {

    override fun compare(a: CloudBillServiceResponse, b: CloudBillServiceResponse): Int =
        base.compare(a, b).takeIf { it != 0 } ?: compareValues(b.lastMonth, a.lastMonth)
}

/*
 * Swapping the arguments to compareValues reverses natural order, so larger amounts sort first in
 * range service lists.
 */
package app.cloud

import com.altatix.client.response.cloud.usage.CloudBillRangeServiceResponse

import kotlin.comparisons.compareValues

// Orders by amount, highest first
class CloudBillAmountComparator : Comparator<CloudBillRangeServiceResponse> {

  override fun compare(a: CloudBillRangeServiceResponse, b: CloudBillRangeServiceResponse): Int {
    return compareValues(b.amount, a.amount)
  }
}

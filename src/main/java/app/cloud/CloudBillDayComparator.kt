/*
 * Sorts range day entries by their day string, which gives date order for ISO text.
 */
package app.cloud

import com.altatix.client.response.cloud.usage.CloudBillDayResponse

import kotlin.comparisons.compareValues

class CloudBillDayComparator : Comparator<CloudBillDayResponse> {

  override fun compare(a: CloudBillDayResponse, b: CloudBillDayResponse): Int {
    return compareValues(a.day, b.day)
  }
}

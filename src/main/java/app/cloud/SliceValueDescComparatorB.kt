package app.cloud

import com.altatix.client.response.cloud.CloudSliceResponse
import kotlin.comparisons.compareValues

class SliceValueDescComparatorB : Comparator<CloudSliceResponse> {
  /**
   * Slices are ordered by value, largest first. With the arguments swapped, a null value sorts
   * last.
   */
  override fun compare(a: CloudSliceResponse, b: CloudSliceResponse): Int = compareValues(b.value, a.value)
}

/*
 * Wraps a primary profile comparator and compares labels only when the primary returns zero, so
 * the primary's order always wins.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudProfileResponse
import kotlin.comparisons.compareValues

/** Step three: ties broken by label. */
class LabelComparator(
  private val primary: Comparator<CloudProfileResponse>,
) : Comparator<CloudProfileResponse> {
  override fun compare(a: CloudProfileResponse, b: CloudProfileResponse): Int {
    val rank = primary.compare(a, b)
    return if (rank != 0) rank else compareValues(a.label, b.label)
  }
}

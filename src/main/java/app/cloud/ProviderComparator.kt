/*
 * Wraps a primary profile comparator and, only when it returns zero, orders the two profiles by
 * provider name through compareValues.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudProfileResponse
import kotlin.comparisons.compareValues

/** Step two: ties broken by provider name. */
class ProviderComparator(
  private val primary: Comparator<CloudProfileResponse>,
) : Comparator<CloudProfileResponse> {
  override fun compare(a: CloudProfileResponse, b: CloudProfileResponse): Int {
    val rank = primary.compare(a, b)
    return if (rank != 0) rank else compareValues(a.provider, b.provider)
  }
}

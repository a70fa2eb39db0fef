package app.cloud

import com.altatix.client.response.cloud.CloudProfileResponse
import kotlin.comparisons.compareValues

/** Step one of the ordering: strongest match first. */
class MatchComparator : Comparator<CloudProfileResponse> {
  /**
   * Arguments are swapped, so higher match sorts first and zero-scored profiles last.
   */
  override fun compare(a: CloudProfileResponse, b: CloudProfileResponse): Int =
    compareValues(b.match, a.match)
}

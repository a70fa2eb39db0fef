/*
 * Adapts an iterable of resource responses to Kotlin's Grouping, keying each by the selector, so
 * eachCount, fold or aggregate run lazily over it.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import kotlin.collections.Grouping

internal class ResponseGrouping(
  private val source: Iterable<CloudResourceResponse>,
  private val selector: (CloudResourceResponse) -> String
) : Grouping<CloudResourceResponse, String> {
  override fun sourceIterator(): Iterator<CloudResourceResponse> {
    return source.iterator()
  }

  override fun keyOf(element: CloudResourceResponse): String {
    return selector(element)
  }
}

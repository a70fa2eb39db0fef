/*
 * Puts higher scores first: b's score is compared to a's, reversing the natural order.
 */
package app.cloud

import com.altatix.client.response.kube.KubeProfileResponse

/** Descending by score. */
internal class ScoreComparator : Comparator<KubeProfileResponse> {
    override fun compare(a: KubeProfileResponse, b: KubeProfileResponse): Int = b.score.compareTo(a.score)
}

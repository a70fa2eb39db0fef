/*
 * Wraps another comparator and, only when it rates two profiles equal, falls back to the natural
 * order of their refs, so tied entries sort predictably.
 */
package app.cloud

import com.altatix.client.response.kube.KubeProfileResponse

/** Orders by [primary], then by ref. */
internal class TieBreakComparator(private val primary: Comparator<KubeProfileResponse>) : Comparator<KubeProfileResponse> {
    override fun compare(a: KubeProfileResponse, b: KubeProfileResponse): Int {
        val c = primary.compare(a, b)
        return if (c != 0) c else compareValues(a.ref, b.ref)
    }
}

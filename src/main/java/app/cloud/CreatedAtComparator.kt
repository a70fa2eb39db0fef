/*
 * Sorts objects by createdAt, newest first; a missing createdAt counts as 0, so it sorts after any
 * positive timestamp.
 */
package app.cloud

import com.altatix.client.response.kube.KubeObjectResponse

class CreatedAtComparator : Comparator<KubeObjectResponse> {
    // newest first
    override fun compare(a: KubeObjectResponse, b: KubeObjectResponse): Int =
        compareValues(b.createdAt ?: 0L, a.createdAt ?: 0L)
}

package app.cloud

import com.altatix.client.response.kube.KubeObjectResponse

/**
 * Reversed arguments sort descending. A missing createdAt counts as zero.
 */
class CreatedAtComparator<T> : Comparator<T> {
    // newest first
    override fun compare(a: T, b: T): Int =
        compareValues((b as KubeObjectResponse).createdAt ?: 0L, (a as KubeObjectResponse).createdAt ?: 0L)
}

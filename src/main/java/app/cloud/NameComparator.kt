package app.cloud

import com.altatix.client.response.kube.KubeObjectResponse

/**
 * Casts blindly to KubeObjectResponse. compareValues orders a null name first.
 */
class NameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as KubeObjectResponse).name, (b as KubeObjectResponse).name)
}

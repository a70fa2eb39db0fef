package app.cloud

import com.altatix.client.response.kube.KubeObjectResponse

/**
 * compareValues orders a null name first.
 */
class NameComparator : Comparator<KubeObjectResponse> {
    override fun compare(a: KubeObjectResponse, b: KubeObjectResponse): Int =
        compareValues(a.name, b.name)
}

package com.altatix.client.response.kube

/**
 * One message of a resource stream: the objects of a kind in a namespace (null for all), or,
 * instead, the [error] the cluster refused with, its HTTP status as [reason] and the [identity]
 * it turned away. [timestamp] is when it was read (epoch millis).
 */
data class KubeListResponse(
    val namespace: String?,
    val kind: String,
    val name: String? = null,
    val items: List<KubeObjectResponse> = emptyList(),
    val error: String? = null,
    val reason: Int? = null,
    val identity: String? = null,
    val timestamp: Long,
)

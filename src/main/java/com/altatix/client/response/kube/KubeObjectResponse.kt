package com.altatix.client.response.kube

/**
 * One Kubernetes object in a list: its name and namespace (null when cluster scoped), when it was
 * created (epoch millis) and the labels its selector matches pods by.
 */
data class KubeObjectResponse(
    val name: String,
    val namespace: String? = null,
    val createdAt: Long? = null,
    val selector: Map<String, String> = emptyMap(),
)

package com.altatix.client.response.kube

/**
 * The describe view of one object: its summary, labels, owner ("Kind/name"), conditions,
 * containers, the events that involve it, the pods its selector matches, and its manifest as
 * YAML with secret material masked.
 */
data class KubeDescribeResponse(
    val cluster: String,
    val summary: KubeObjectResponse,
    val labels: Map<String, String>? = null,
    val owner: String? = null,
    val conditions: List<KubeConditionResponse> = emptyList(),
    val containers: List<KubeContainerResponse> = emptyList(),
    val events: List<KubeObjectResponse> = emptyList(),
    val pods: List<KubeObjectResponse> = emptyList(),
    val manifest: String,
    val fetchedAtEpochMillis: Long,
)

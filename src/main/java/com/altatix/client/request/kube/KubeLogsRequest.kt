package com.altatix.client.request.kube

/**
 * A page of a pod's log: the last [tail] lines of a container (the pod's first when null), of
 * the previous run when [previous] is set.
 */
data class KubeLogsRequest(
    val context: String,
    val profile: String? = null,
    val namespace: String,
    val pod: String,
    val container: String? = null,
    val tail: Int = 400,
    val previous: Boolean = false,
)

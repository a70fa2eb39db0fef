package com.altatix.client.response.kube

/**
 * A container's runtime picture: its state, readiness and restarts, its last termination, its
 * requests and limits, its ports ("8080/TCP (http)") and how many env entries it has.
 */
data class KubeContainerResponse(
    val name: String,
    val image: String? = null,
    val initContainer: Boolean = false,
    val state: String? = null,
    val ready: Boolean? = null,
    val restarts: Int? = null,
    val reason: String? = null,
    val message: String? = null,
    val startedAt: String? = null,
    val lastTerminationReason: String? = null,
    val lastExitCode: Int? = null,
    val lastFinishedAt: String? = null,
    val requests: Map<String, String>? = null,
    val limits: Map<String, String>? = null,
    val ports: List<String> = emptyList(),
    val envCount: Int = 0,
)

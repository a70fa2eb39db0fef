package com.altatix.client.response.kube

/**
 * One kubeconfig context: its cluster, server, namespace and user, how it signs in, and for a
 * cloud's managed cluster its name, region and account with the profiles that may reach it and
 * the one suggested.
 */
data class KubeContextResponse(
    val name: String,
    val cluster: String,
    val server: String? = null,
    val namespace: String? = null,
    val user: String? = null,
    val auth: String,
    val current: Boolean = false,
    val provider: String? = null,
    val profile: String? = null,
    val eksCluster: String? = null,
    val eksRegion: String? = null,
    val account: String? = null,
    val profiles: List<KubeProfileResponse> = emptyList(),
    val suggestedProfile: String? = null,
)

package com.altatix.client.response.kube

/** A cloud profile ranked for a cluster: how well it fits ([score]) and why ([reasons]). */
data class KubeProfileResponse(
    val ref: String,
    val account: String? = null,
    val session: String? = null,
    val signIn: String? = null,
    val score: Int = 0,
    val reasons: List<String> = emptyList(),
)

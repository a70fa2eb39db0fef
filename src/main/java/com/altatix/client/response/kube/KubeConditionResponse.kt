package com.altatix.client.response.kube

/** One status condition of an object. */
data class KubeConditionResponse(
    val type: String,
    val status: String,
    val reason: String? = null,
    val message: String? = null,
    val lastTransitionTime: String? = null,
)

package com.altatix.client.request.kube

/** Which object to describe: its kind, name and namespace, in a context, signed in as a profile. */
data class KubeDescribeRequest(
    val kind: String,
    val context: String,
    val profile: String? = null,
    val name: String,
    val namespace: String? = null,
)

package com.altatix.cloud.kube

/**
 * One Kubernetes kind the app lists: its id ("pods"), label, API version, kind name ("Pod"),
 * whether it lives in a namespace, and the category it is shown under.
 */
data class KubeKind(
    val id: String,
    val label: String,
    val apiVersion: String,
    val kind: String,
    val namespaced: Boolean,
    val category: String,
)

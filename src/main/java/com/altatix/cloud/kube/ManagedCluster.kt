package com.altatix.cloud.kube

/**
 * A cloud's managed cluster as a kubeconfig entry names it: its name, region and account, the
 * profile the kubeconfig's sign-in plugin uses, and whether the cloud's own login signs in to it.
 */
data class ManagedCluster(
    val name: String?,
    val region: String?,
    val account: String?,
    val pluginProfile: String?,
    val signsIn: Boolean,
)

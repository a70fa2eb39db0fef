package com.altatix.client.request.kube

/** An EKS cluster to add to the kubeconfig, in a region, signed in as an AWS profile. */
data class KubeAddEksRequest(
    val cluster: String,
    val region: String,
    val profile: String,
)

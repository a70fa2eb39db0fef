package com.altatix.cloud.provider

/** A host a tunnel can be opened to. */
data class CloudTunnelHost(
    val id: String,
    val name: String?,
    val vpcId: String?,
    val platform: String?,
    val online: Boolean,
)

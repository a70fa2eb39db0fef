package com.altatix.client.response.cloud

/** One field of a provider's keys form. */
data class CloudKeyFieldResponse(
    val name: String,
    val label: String,
    val secret: Boolean = false,
)

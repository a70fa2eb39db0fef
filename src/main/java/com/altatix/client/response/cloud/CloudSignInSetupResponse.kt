package com.altatix.client.response.cloud

/** How to set up signing in with a provider's CLI. */
data class CloudSignInSetupResponse(
    val title: String,
    val command: String,
)

package com.altatix.client.request.cloud

/** Runs the sign-in command of one profile ([ref]) of a provider. */
data class CloudSignInRequest(
    val provider: String,
    val ref: String,
)

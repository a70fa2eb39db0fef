package com.altatix.client.response.cloud

/** The outcome of a sign-in command, with the profile as it reads afterwards. */
data class CloudSignInResponse(
    val provider: String,
    val ref: String,
    val signedIn: Boolean,
    val command: String,
    val detail: String? = null,
    val signIn: CloudProfileResponse? = null,
)

package com.altatix.client.response.cloud

/** One provider, described for the connect form. */
data class CloudProviderResponse(
    val id: String,
    val label: String,
    val accountNoun: String,
    val scopeNoun: String?,
    val keysKind: String,
    val keyFields: List<CloudKeyFieldResponse>,
    val capabilities: List<String>,
    val toolName: String,
    val toolInstall: String,
    val toolSetup: CloudSignInSetupResponse?,
)

package com.altatix.cloud.provider

import com.altatix.client.response.cloud.CloudSignInSetupResponse

/**
 * A provider's command-line tool: its [name], how to [install] it, extra [homePaths] (relative to
 * the home folder) where it is looked for, and how to [setup] signing in with it.
 */
data class ProviderTool(
    val name: String,
    val install: String,
    val homePaths: List<String> = emptyList(),
    val setup: CloudSignInSetupResponse? = null,
)

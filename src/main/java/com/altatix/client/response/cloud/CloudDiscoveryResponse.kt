package com.altatix.client.response.cloud

/**
 * What discovery found: ranked sign-ins, folder clues, the [suggested] profile refs (the first
 * ranked per provider), which CLI [tools] are installed, and each provider's description.
 */
data class CloudDiscoveryResponse(
    val profiles: List<CloudProfileResponse>,
    val clues: List<CloudClueResponse>,
    val suggested: List<String>,
    val tools: Map<String, Boolean>,
    val providers: List<CloudProviderResponse>,
)

package com.altatix.client.response.cloud

/** The resources of one service in one region, or why they could not be read ([state], [detail]). */
data class CloudInventoryResponse(
    val service: String,
    val label: String,
    val region: String?,
    /** "allowed", "denied", "not-enabled" or "failed". */
    val state: String,
    val detail: String? = null,
    /** The API calls made, counted. */
    val calls: List<String> = emptyList(),
    val resources: List<CloudResourceResponse> = emptyList(),
)

package com.altatix.cloud.provider

import com.altatix.client.response.cloud.CloudResourceResponse

/** What a browse found: the resource's [details], its child [entries] and the next page token. */
data class BrowseResult(
    val details: Map<String, String> = emptyMap(),
    val entries: List<CloudResourceResponse> = emptyList(),
    val next: String? = null,
    val note: String? = null,
)

package com.altatix.client.response.cloud

/** One opened resource: its [details] and its child [entries], a page at a time. */
data class CloudBrowseResponse(
    val connection: String,
    val service: String,
    val kind: String,
    val id: String,
    val name: String,
    val region: String?,
    val path: String?,
    val details: Map<String, String>,
    val entries: List<CloudResourceResponse>,
    val next: String?,
    val note: String?,
    /** The API calls made, counted ("name ×2"). */
    val calls: List<String>,
    val at: Long,
)

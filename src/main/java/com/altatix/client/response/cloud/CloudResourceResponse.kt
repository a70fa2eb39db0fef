package com.altatix.client.response.cloud

/** One cloud resource, with short display [details]; [opens] when cloud_browse can open it. */
data class CloudResourceResponse(
    val id: String,
    val name: String,
    val kind: String,
    val region: String?,
    val state: String? = null,
    val details: Map<String, String?> = emptyMap(),
    val opens: Boolean = false,
)

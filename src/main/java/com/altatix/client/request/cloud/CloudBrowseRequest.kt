package com.altatix.client.request.cloud

/** Opens one resource ([id] of [kind] in [service]) through a connection. */
data class CloudBrowseRequest(
    val connection: String,
    val service: String,
    val kind: String,
    val id: String,
    val name: String? = null,
    val region: String? = null,
    val parent: String? = null,
    val path: String? = null,
    val next: String? = null,
)

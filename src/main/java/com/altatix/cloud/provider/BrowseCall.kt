package com.altatix.cloud.provider

/** One browse of a resource ([id] of [kind] in [service]), as a session's browse port gets it. */
data class BrowseCall(
    val service: String,
    val kind: String,
    val id: String,
    val name: String?,
    val region: String?,
    val parent: String? = null,
    val path: String? = null,
    val next: String? = null,
)

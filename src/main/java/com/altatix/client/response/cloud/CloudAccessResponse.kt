package com.altatix.client.response.cloud

/** One probe of an access check: whether [label] ([service]) could be read in [region]. */
data class CloudAccessResponse(
    val service: String,
    val label: String,
    val operation: String? = null,
    val region: String? = null,
    /** "allowed", "denied", "not-enabled" or "failed". */
    val state: String,
    val detail: String? = null,
)

package com.altatix.client.response.cloud

/** A hint found in the open folder that points at a cloud account, region or profile. */
data class CloudClueResponse(
    val provider: String,
    val kind: String,
    val summary: String,
    /** The file, relative to the folder. */
    val file: String,
    val line: Int,
    val account: String? = null,
    val region: String? = null,
    val profile: String? = null,
)

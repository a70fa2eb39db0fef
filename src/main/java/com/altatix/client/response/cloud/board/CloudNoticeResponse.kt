package com.altatix.client.response.cloud.board

/** Something a series shows worth a look: spike, new_errors, growing, near_limit or quiet. */
data class CloudNoticeResponse(
    val kind: String,
    val signal: String,
    val resource: String,
    val region: String?,
    val at: Long,
    val why: String,
    val confidence: String,
)

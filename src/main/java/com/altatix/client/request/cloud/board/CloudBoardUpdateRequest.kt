package com.altatix.client.request.cloud.board

/** Fields left null stay as they are. */
data class CloudBoardUpdateRequest(
    val name: String? = null,
    val window: CloudBoardWindow? = null,
    val baseline: Boolean? = null,
)

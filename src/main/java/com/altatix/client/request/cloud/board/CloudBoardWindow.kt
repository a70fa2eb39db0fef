package com.altatix.client.request.cloud.board

/** A board's window: a span back from now (`last`), or a range in epoch milliseconds. */
data class CloudBoardWindow(
    val last: String? = null,
    val from: Long? = null,
    val to: Long? = null,
)

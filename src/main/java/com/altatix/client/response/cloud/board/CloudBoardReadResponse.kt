package com.altatix.client.response.cloud.board

/** One read of a board's panels over the resolved window (epoch milliseconds, period in seconds). */
data class CloudBoardReadResponse(
    val boardId: String?,
    val from: Long,
    val to: Long,
    val period: Int,
    val panels: List<CloudPanelReadResponse>,
    val readAt: Long,
)

package com.altatix.client.response.cloud.board

import com.altatix.client.request.cloud.board.CloudBoardWindow

/** A board in a list: its panel count instead of its panels. */
data class CloudBoardSummaryResponse(
    val id: String,
    val name: String,
    val panels: Int,
    val window: CloudBoardWindow,
    val updatedAt: Long,
)

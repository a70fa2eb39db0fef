package com.altatix.client.response.cloud.board

import com.altatix.client.request.cloud.board.CloudPanelRequest

/** The panels of a template for one connection and kind of resource, ready to add. */
data class CloudBoardTemplateResponse(
    val connection: String,
    val kind: String,
    val region: String?,
    val panels: List<CloudPanelRequest>,
    val note: String? = null,
)

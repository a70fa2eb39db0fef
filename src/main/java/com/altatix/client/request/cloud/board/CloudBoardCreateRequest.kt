/*
 * Asks for a new named board with an optional window and starting panels, and baseline is on by
 * default.
 */
package com.altatix.client.request.cloud.board

data class CloudBoardCreateRequest(
    val name: String,
    val window: CloudBoardWindow? = null,
    val panels: List<CloudPanelRequest> = emptyList(),
    val baseline: Boolean = true,
)

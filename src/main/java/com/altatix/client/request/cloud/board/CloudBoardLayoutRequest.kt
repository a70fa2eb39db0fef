/*
 * Gives new grid places, by panel id, for a board's panels.
 */
package com.altatix.client.request.cloud.board

data class CloudBoardLayoutRequest(
    val panels: List<CloudPanelPlace> = emptyList(),
)

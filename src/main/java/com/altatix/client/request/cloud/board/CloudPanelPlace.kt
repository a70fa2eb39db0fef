package com.altatix.client.request.cloud.board

/** A panel's place on the 12-column grid. */
data class CloudPanelPlace(
    val id: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
)

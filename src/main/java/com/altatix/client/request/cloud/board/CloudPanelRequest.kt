package com.altatix.client.request.cloud.board

/** A new panel; without x and y it is placed below the others. */
data class CloudPanelRequest(
    val spec: CloudPanelSpec,
    val title: String? = null,
    val view: String? = null,
    val x: Int? = null,
    val y: Int? = null,
    val w: Int? = null,
    val h: Int? = null,
)

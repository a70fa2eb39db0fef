package com.altatix.client.request.cloud.board

/** Fields left null stay as they are. */
data class CloudPanelUpdateRequest(
    val title: String? = null,
    val view: String? = null,
    val spec: CloudPanelSpec? = null,
    val x: Int? = null,
    val y: Int? = null,
    val w: Int? = null,
    val h: Int? = null,
)

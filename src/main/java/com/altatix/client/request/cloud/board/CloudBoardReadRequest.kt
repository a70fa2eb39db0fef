package com.altatix.client.request.cloud.board

/** Panels read without being saved. */
data class CloudBoardReadRequest(
    val panels: List<Panel> = emptyList(),
    val window: CloudBoardWindow? = null,
    val baseline: Boolean? = null,
) {
    /** One unsaved panel; without an id it is named by its place. */
    data class Panel(
        val spec: CloudPanelSpec,
        val id: String? = null,
    )
}

package com.altatix.cloud.board

/**
 * A provider's extra panel rules. Each is the message a panel gets when it leaves out what the
 * provider needs; null when the provider needs nothing.
 */
data class PanelRules(
    /** Said when a raw metric has no namespace. */
    val rawMetricNamespace: String? = null,
    /** Said when a logs panel names no log group. */
    val logGroups: String? = null,
)

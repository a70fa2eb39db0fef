package com.altatix.cloud.usage

/** One card of a usage dashboard: its SQL and how it is drawn. */
data class UsageCard(
    val title: String,
    val sql: String,
    val kind: String,
    val x: String?,
    val y: List<String>,
    val series: String?,
)

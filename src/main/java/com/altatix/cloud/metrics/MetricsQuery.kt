package com.altatix.cloud.metrics

import java.time.Instant

/**
 * One metrics read in one region: the signals, the resources to keep (a case-insensitive part of
 * the resource name; empty keeps all), the window and its period in seconds, and whether the same
 * window a day earlier is read as a baseline.
 */
data class MetricsQuery(
    val signals: List<Signal>,
    val resources: List<String>,
    val from: Instant,
    val to: Instant,
    val period: Int,
    val region: String,
    val baseline: Boolean = false,
)

package com.altatix.cloud.usage

import app.cloud.ResourceIdStrategy

/**
 * Where to find the usage for one service: the resource kinds, the signals to read and the metric.
 */
data class UsageTarget(
    val service: String,
    val kinds: Set<String>,
    val signals: List<String>,
    val metricName: ResourceIdStrategy,
)

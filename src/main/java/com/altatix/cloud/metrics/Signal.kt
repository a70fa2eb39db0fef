package com.altatix.cloud.metrics

import app.cloud.MetricSource

/**
 * One metric the operator defines: which metric it watches ([kind]) and where to read it from ([source]).
 *
 * [whyMissing], when set, gives the reason the metric cannot be read.
 */
data class Signal(
    val id: String,               // stable key
    val label: String,
    val kind: String,
    val unit: String,
    val icon: String?,            // null for none
    val stat: String,
    val source: MetricSource,
    val provider: String,
    val scale: Double = 1.0,
    val whyMissing: String? = null,
)

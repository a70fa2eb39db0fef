package com.altatix.cloud.metrics

import app.cloud.MetricSource

// A CloudWatch metric a signal can read from.

data class AwsMetric(
    val namespace: String,
    val metric: String,
    val dimensions: List<String>,   // CloudWatch dimension keys
    val region: String? = null,     // pinned region; null for none
    val fixed: Map<String, String> = emptyMap(),
) : MetricSource

/*
 * Immutable Signal source; reducer and filter are optional, defaulting to null.
 */
package com.altatix.cloud.metrics

import app.cloud.MetricSource

data class GcpMetric(
    val type: String,
    val resourceLabel: String,
    val aligner: String,
    val reducer: String? = null,
    val filter: String? = null,
) : MetricSource

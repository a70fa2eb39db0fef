/*
 * Immutable data naming a metric and its aggregation, usable as a Signal source.
 */
package com.altatix.cloud.metrics

import app.cloud.MetricSource

data class AzureMetric(
    val resourceType: String,
    val metric: String,
    val aggregation: String,
) : MetricSource

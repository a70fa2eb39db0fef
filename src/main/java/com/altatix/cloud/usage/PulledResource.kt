package com.altatix.cloud.usage

import com.altatix.client.response.cloud.CloudResourceResponse

/**
 * One resource a pull listed under its [service], with what the pull added to it: ARN, metric name, owner, tags,
 * size and the on-demand price of all its nodes an hour.
 */
data class PulledResource(
    val service: String,
    val resource: CloudResourceResponse,
    val arn: String? = null,
    val metricName: String? = null,
    val owner: String? = null,
    val tags: Map<String, String> = emptyMap(),
    val size: String? = null,
    val nodes: Int? = null,
    val hourlyUsd: Double? = null,
)

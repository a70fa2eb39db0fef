package com.altatix.client.response.cloud

/** One part of a breakdown. */
data class CloudSliceResponse(
    val label: String,
    val value: Double,
)

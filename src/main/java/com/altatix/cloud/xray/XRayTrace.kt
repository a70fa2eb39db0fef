package com.altatix.cloud.xray

/**
 * One trace: its id and the JSON documents of its segments.
 */
data class XRayTrace(
    val id: String,
    val documents: List<String>,
)

package com.altatix.cloud.xray

/**
 * The traces one batch read returned, and the ids that never arrived.
 */
data class XRayTraceBatch(
    val traces: List<XRayTrace>,
    val unprocessed: List<String>,
)

package com.altatix.cloud.provider

/**
 * One cheap read that tells whether a service can be read: [operation] is the call it makes,
 * [regional] whether it is made once per region.
 */
data class Probe(
    val service: String,
    val label: String,
    val icon: String,
    val operation: String,
    val regional: Boolean = true,
    val category: String? = null,
    /** False for a probe that is listed but not checked. */
    val enabled: Boolean = true,
)

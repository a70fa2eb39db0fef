package com.altatix.client.observability

/** How far tracing is set up for one workload. */
data class KubeWorkloadTracing(
    val namespace: String,
    val kind: String,
    val name: String,
    val injectsTraces: Boolean,
    val isInstrumented: Boolean,
    val exportsToTraces: Boolean,
    val language: String? = null,
)

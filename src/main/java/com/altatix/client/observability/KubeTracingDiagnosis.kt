package com.altatix.client.observability

/**
 * How far tracing is set up in a namespace or cluster: the Instrumentation resources, how many
 * workloads inject, export and run instrumented pods, and the one workload asked about, if any.
 */
data class KubeTracingDiagnosis(
    val tracingAvailable: List<KubeInstrumentation>,
    val workloadTotal: Int,
    val workloadInjecting: Int,
    val podInstrumented: Int,
    val workloadExporting: Int,
    val focus: KubeWorkloadTracing? = null,
)

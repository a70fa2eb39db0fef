package com.altatix.client.observability

/** A trace store found in the cluster: its kind ("jaeger", "tempo") and the service and port to query. */
data class KubeTraceBackend(
    val kind: String,
    val namespace: String,
    val service: String,
    val port: Int,
)

package com.altatix.client.observability

/** An OpenTelemetry Instrumentation resource: where it exports to and which languages it sets up. */
data class KubeInstrumentation(
    val namespace: String,
    val name: String,
    val exporterEndpoint: String? = null,
    val languages: List<String> = emptyList(),
)

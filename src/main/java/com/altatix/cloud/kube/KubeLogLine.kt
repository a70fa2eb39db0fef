package com.altatix.cloud.kube

/** One followed log line: when it was written (epoch millis) and its redacted text. */
data class KubeLogLine(
    val at: Long,
    val text: String,
)

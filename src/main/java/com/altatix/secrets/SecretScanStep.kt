package com.altatix.secrets

/** One step of a secret scan as it runs: "start", "step", "problem", "done" or "error". */
data class SecretScanStep(
    val storeId: String,
    val label: String,
    val state: String,
    val detail: String? = null,
    val summary: String? = null,
    val matches: Int? = null,
)

package com.altatix.cloud.provider

/** The outcome of one access probe: "allowed", "denied", "not-enabled" or "failed", and why. */
data class AccessResult(
    val state: String,
    val detail: String? = null,
) {
    companion object {
        /** The probe's call answered. */
        @JvmField
        val allowed = AccessResult("allowed")
    }
}

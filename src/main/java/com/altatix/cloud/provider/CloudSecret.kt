package com.altatix.cloud.provider

/** One secret's name as a store lists it (never its value). */
data class CloudSecret(
    /** What reads the value back (an ARN or a parameter name). */
    val id: String,
    val name: String,
    val type: String? = null,
    val description: String? = null,
    /** Epoch millis of the last change, or null. */
    val changedAt: Long? = null,
    val store: String? = null,
)

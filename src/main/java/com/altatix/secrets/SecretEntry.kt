package com.altatix.secrets

/** One secret's name as a scan lists it, never its value. */
data class SecretEntry(
    val ref: SecretRef,
    val name: String,
    /** What kind of entry it is ("secret", "parameter · SecureString"). */
    val entry: String,
    /** Where it was found. */
    val source: String,
    val description: String? = null,
    /** Epoch millis of the last change, or null. */
    val changedAt: Long? = null,
)

package com.altatix.cloud.provider

/** The answer of a read: the call made, its (masked) value, the next page token, the hidden fields. */
data class ReadResult(
    val operation: String,
    val value: Any?,
    val next: String? = null,
    val hidden: List<String> = emptyList(),
)

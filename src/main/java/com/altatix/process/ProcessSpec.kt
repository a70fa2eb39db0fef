package com.altatix.process

/** A process to run: the executable then its arguments, and the variables set for it over the inherited ones. */
data class ProcessSpec(
    val command: List<String>,
    val environment: Map<String, String> = emptyMap(),
)

package com.altatix.process

/** A process to run: the executable then its arguments. */
data class ProcessSpec(
    val command: List<String>,
)

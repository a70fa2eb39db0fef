package com.altatix.notification

/** A piece of background work shown while it runs: its [kind], [title] and the folder it is for. */
data class Work(
    val kind: String,
    val title: String,
    val root: String? = null,
)

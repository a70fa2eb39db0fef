package com.altatix.cloud.logs

import java.time.Instant

/**
 * One logs read: the log groups (a name ending in * stands for every group it starts), a text to
 * find or a provider filter, the window, the most lines to read and the page token of a previous
 * read.
 */
data class LogsQuery(
    val groups: List<String>,
    val text: String? = null,
    val filter: String? = null,
    val from: Instant,
    val to: Instant,
    val limit: Int,
    val next: String? = null,
)

package com.altatix.cloud.logs

import com.altatix.client.response.cloud.CloudLogLineResponse

/**
 * The lines one logs read found, oldest first, the groups it read, and the token of the next
 * page, or null on the last.
 */
data class LogsResult(
    val lines: List<CloudLogLineResponse>,
    val groups: List<String>,
    val next: String? = null,
)

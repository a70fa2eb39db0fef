package com.altatix.client.response.cloud.usage

/**
 * One pull of a connection: when (epoch milliseconds), its state and window, the calls it made, its notes, and
 * how many resources and findings (not counting in-use rows) the connection holds.
 */
data class CloudUsagePullResponse(
    val id: String,
    val connection: String,
    val connectionName: String,
    val provider: String,
    val account: String?,
    val startedAt: Long,
    val finishedAt: Long?,
    val state: String,
    val days: Int,
    val regions: List<String>,
    val calls: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    val resources: Int = 0,
    val findings: Int = 0,
)

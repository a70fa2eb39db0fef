package com.altatix.client.response.cloud.usage

/** A table or view of the pulled database, with its columns and, for a table, its row count. */
data class CloudUsageTableResponse(
    val name: String,
    val type: String,
    val group: String,
    val about: String,
    val columns: List<CloudUsageColumnResponse>,
    val rows: Long?,
)

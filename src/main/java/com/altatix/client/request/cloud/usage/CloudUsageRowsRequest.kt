package com.altatix.client.request.cloud.usage

/**
 * One page of a pulled [table], ordered by [order] ([desc] for descending) and narrowed to the rows whose
 * [column] contains [value].
 */
data class CloudUsageRowsRequest(
    val table: String,
    val page: Int = 0,
    val order: String? = null,
    val desc: Boolean = false,
    val column: String? = null,
    val value: String? = null,
)

package com.altatix.client.response.cloud

/** What a connection holds, split into [slices] that add up to [total] [unit]. */
data class CloudBreakdownResponse(
    val connection: String,
    val title: String,
    /** "pie" or "bar". */
    val view: String,
    val unit: String,
    val total: Double,
    val slices: List<CloudSliceResponse>,
    val note: String? = null,
    val generatedAt: Long,
)

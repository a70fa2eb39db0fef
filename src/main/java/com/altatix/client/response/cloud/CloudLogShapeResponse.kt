package com.altatix.client.response.cloud

/** Log lines of one shape (numbers and ids masked), counted, with one [sample]. */
data class CloudLogShapeResponse(
    val shape: String,
    val count: Int,
    val level: String,
    val sample: String,
)

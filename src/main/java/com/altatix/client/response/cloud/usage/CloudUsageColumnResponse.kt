package com.altatix.client.response.cloud.usage

/** A column of a pulled table or view and its declared type ("" when it has none). */
data class CloudUsageColumnResponse(val name: String, val type: String)

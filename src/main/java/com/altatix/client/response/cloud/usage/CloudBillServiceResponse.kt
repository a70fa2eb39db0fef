package com.altatix.client.response.cloud.usage

/** One service's cost this month, last month to the same day, and last month in full. */
data class CloudBillServiceResponse(
    val service: String,
    val thisMonth: Double,
    val lastMonthToDate: Double,
    val lastMonth: Double,
)

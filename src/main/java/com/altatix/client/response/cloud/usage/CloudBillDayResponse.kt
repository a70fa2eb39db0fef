package com.altatix.client.response.cloud.usage

/** One day's cost ('yyyy-MM-dd'), in all and by service. */
data class CloudBillDayResponse(val day: String, val amount: Double, val serviceBreakdown: Map<String, Double>)

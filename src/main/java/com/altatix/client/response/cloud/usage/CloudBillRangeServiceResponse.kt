package com.altatix.client.response.cloud.usage

/** One service's cost over a range and over the period before it. */
data class CloudBillRangeServiceResponse(val service: String, val amount: Double, val previousAmount: Double)

package com.altatix.client.response.cloud.usage

/**
 * The bill over an inclusive range of days against the period of the same length before it, per service and per
 * day, with the accounts it covers and the latest day stored for any of them.
 */
data class CloudBillRangeResponse(
    val currency: String,
    val rangeStart: String,
    val rangeEnd: String,
    val total: Double,
    val previousTotal: Double,
    val services: List<CloudBillRangeServiceResponse>,
    val days: List<CloudBillDayResponse>,
    val awsAccounts: List<String>,
    val lastScanDay: String,
)

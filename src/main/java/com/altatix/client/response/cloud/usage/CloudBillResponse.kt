package com.altatix.client.response.cloud.usage

/**
 * The bill of [month] ('yyyy-MM') so far against last month to the same day and in full, the month's forecast,
 * per service and per day since the first of last month.
 */
data class CloudBillResponse(
    val currency: String,
    val month: String,
    val monthToDate: Double,
    val forecast: Double?,
    val lastMonthToDate: Double,
    val lastMonth: Double,
    val byService: List<CloudBillServiceResponse>,
    val days: List<CloudBillDayResponse>,
    val accounts: List<String>,
)

package com.altatix.cloud.usage

/**
 * A bill as read: cost per day and service, the month's forecast, [notes] on what could not be read and the
 * [calls] made to read it.
 */
data class Bill(
    val currency: String,
    val days: List<CostDay>,
    val forecast: BillForecast?,
    val notes: List<String> = emptyList(),
    val calls: List<String> = emptyList(),
)

package com.altatix.cloud.usage

/** The forecast for the rest of a month ('yyyy-MM'), with its prediction interval when known. */
data class BillForecast(val month: String, val amount: Double, val low: Double?, val high: Double?)

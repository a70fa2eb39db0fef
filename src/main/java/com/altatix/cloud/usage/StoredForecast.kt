package com.altatix.cloud.usage

/** A stored forecast: one account's whole month. */
data class StoredForecast(val account: String, val month: String, val amount: Double, val currency: String)

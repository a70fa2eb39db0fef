package com.altatix.cloud.usage

/** A stored cost row: one account's cost of one service on one day. */
data class StoredCost(val account: String, val day: String, val service: String, val amount: Double, val currency: String)

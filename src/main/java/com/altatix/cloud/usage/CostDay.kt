package com.altatix.cloud.usage

/** The cost of one service on one day ('yyyy-MM-dd'). */
data class CostDay(val day: String, val service: String, val amount: Double)

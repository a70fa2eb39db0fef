package com.altatix.cloud.usage

/** One price list question: the hourly on-demand price of one [size] of a service in a region. */
data class PriceAsk(
    val service: String,
    val region: String,
    val size: String,
    val engine: String? = null,
    val multiAz: Boolean = false,
)

package com.altatix.cloud.usage

/** One page of a read's rows; [total] counts them up to the cap, and [more] says the count stopped there. */
data class UsageRows(
    val columns: List<String>,
    val rows: List<List<String?>>,
    val page: Int,
    val total: Int,
    val more: Boolean,
)

package com.altatix.cloud.provider

/** Who a session acts as: the [account] it reaches, its name, and the [principal] signed in. */
data class Identity(
    val account: String?,
    val accountName: String? = null,
    val principal: String? = null,
)

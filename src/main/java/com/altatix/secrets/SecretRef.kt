package com.altatix.secrets

/** Where one secret is read back from: a store, its name there, and the account and region. */
data class SecretRef(
    val storeId: String,
    val name: String,
    val account: String? = null,
    val region: String? = null,
)

package com.altatix.client.request.cloud

/** Keys entered on the connect form; each provider reads the fields it needs. */
data class CloudKeysRequest(
    val accessKeyId: String? = null,
    val secretAccessKey: String? = null,
    val keyFile: String? = null,
    val tenantId: String? = null,
    val clientId: String? = null,
    val clientSecret: String? = null,
)

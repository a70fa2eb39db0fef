package com.altatix.client.request.cloud

/** Connect a cloud: through a signed-in profile ([ref]) or with entered [keys]. */
data class CloudConnectRequest(
    val provider: String,
    val ref: String = "keys",
    val keys: CloudKeysRequest? = null,
    val regions: List<String> = emptyList(),
    val scope: String? = null,
    val name: String? = null,
)

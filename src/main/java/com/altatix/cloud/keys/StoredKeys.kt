package com.altatix.cloud.keys

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Keys entered for one connection, kept in the key file: AWS access keys, a Google service
 * account key file, or an Azure service principal.
 */
data class StoredKeys(
    val accessKeyId: String? = null,
    val secretAccessKey: String? = null,
    val keyFile: String? = null,
    val tenantId: String? = null,
    val clientId: String? = null,
    val clientSecret: String? = null,
) {
    /** What may be shown of the keys: the key id's last four characters, the key file, or the client id. */
    @get:JsonIgnore
    val hint: String?
        get() = accessKeyId?.let { "…${it.takeLast(4)}" } ?: keyFile ?: clientId
}

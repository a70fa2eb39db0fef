package com.altatix.secrets

/** The secret names a scan found, and one line per account or region that could not be read. */
data class SecretListing(
    val entries: List<SecretEntry>,
    val failures: List<String> = emptyList(),
)

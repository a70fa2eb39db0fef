package com.altatix.client.response.cloud

/** One sign-in found on this machine (a CLI profile, stored credentials), ranked by [match]. */
data class CloudProfileResponse(
    val provider: String,
    val ref: String,
    val label: String,
    /** How it signs in: "sso", "keys", "gcloud", "adc", "az", "service-principal"… */
    val kind: String,
    val account: String? = null,
    val principal: String? = null,
    val region: String? = null,
    /** "live", "expired", "none" or "unknown". */
    val session: String = "unknown",
    /** The command that renews the sign-in, or null. */
    val signIn: String? = null,
    val match: Int = 0,
    /** Why it got its [match] points. */
    val because: List<String> = emptyList(),
    /** Where the sign-in was read from (a file or an environment variable), or null. */
    val source: String? = null,
)

package com.altatix.client.response.cloud

/** One output of a Terraform state. */
data class TerraformStateOutput(
    val key: String,
    val value: String?,
    val sensitive: Boolean,
)

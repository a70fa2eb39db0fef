package com.altatix.client.request.cloud

/** Reads the Terraform state of the folder [root], remote state through [connection]. */
data class TerraformStateRequest(
    val root: String,
    val connection: String? = null,
)

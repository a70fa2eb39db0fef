package com.altatix.client.response.cloud

/** One resource of a Terraform state. */
data class TerraformStateResource(
    val address: String,
    val mode: String,
    val type: String,
    val name: String,
    val module: String?,
    val provider: String?,
    val instances: List<TerraformStateInstance>,
)

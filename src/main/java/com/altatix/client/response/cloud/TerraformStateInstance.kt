package com.altatix.client.response.cloud

/** One instance of a Terraform resource, attributes flattened to text. */
data class TerraformStateInstance(
    val indexKey: String?,
    val id: String?,
    val attributes: Map<String, String>,
)

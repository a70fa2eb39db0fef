package com.altatix.client.response.cloud

/** A folder's Terraform state, secrets hidden. */
data class TerraformStateResponse(
    val root: String,
    /** "local" or "s3". */
    val backend: String,
    val source: String,
    val workspace: String,
    val foundIn: String,
    /** The connection the state was read through, or null for a local file. */
    val asConnection: String?,
    val serial: Long?,
    val terraformVersion: String?,
    val lineage: String?,
    val resources: List<TerraformStateResource>,
    val outputs: List<TerraformStateOutput>,
    val hidden: Int,
    val readAtMillis: Long,
)

package com.altatix.cloud.setup

/** A `provider` or `backend` block of a Terraform file: its [type], [label], line and attributes. */
data class TerraformBlock(
    val type: String,
    val label: String,
    val line: Int,
    val attributes: Map<String, TerraformValue>,
) {
    /** The string value of attribute [name] with its line, or null when it is not a plain string. */
    fun text(name: String): Pair<String, Int>? = attributes[name]?.let { value -> value.text?.let { it to value.line } }
}

package com.altatix.cloud.setup

/** An attribute's value: its [text] when a plain string, the strings of a tuple ([items]), and its line. */
data class TerraformValue(
    val text: String?,
    val items: List<String>,
    val line: Int,
)

package com.altatix.cloud.setup

/** How a CLI command ended: its exit [code], what it printed ([out]) and what it said on stderr ([said]). */
data class CommandResult(
    val code: Int,
    val out: String,
    val said: String,
) {
    /** The command exited with 0. */
    val ok: Boolean get() = code == 0
}

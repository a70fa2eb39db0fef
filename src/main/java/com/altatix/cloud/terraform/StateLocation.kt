package com.altatix.cloud.terraform

/** The state of a Terraform root: its backend, the workspace, and which files said so ([foundIn]). */
data class StateLocation(
    val backend: StateBackend,
    val workspace: String,
    val foundIn: String,
)

package com.altatix.cloud.terraform

import java.nio.file.Path

/** Where a Terraform root keeps its state. */
sealed class StateBackend {
    /** A state file on this machine. */
    data class Local(val path: Path) : StateBackend()

    /** An object in an S3 bucket. */
    data class S3(val bucket: String, val key: String, val region: String?, val profile: String?) : StateBackend()

    /** A backend this app does not read, and [why]. */
    data class Elsewhere(val kind: String, val why: String) : StateBackend()
}

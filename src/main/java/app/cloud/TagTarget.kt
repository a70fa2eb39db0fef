package app.cloud

/**
 * One resource whose tags a pull reads.
 */
data class TagTarget(
    val id: String,
    val kind: String,
    val region: String?,
)

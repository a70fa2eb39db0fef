package app.cloud

/**
 * One resource whose usage metric a pull reads: the signal to read for it, where it lives and,
 * for resources that only report inside a metric namespace, that namespace.
 */
data class MetricTarget(
    val service: String,
    val id: String,
    val region: String?,
    val signal: String,
    val namespace: String? = null,
    val createdAt: Long? = null,
)

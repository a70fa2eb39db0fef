package app.cloud

/** A failure carrying a numeric [code]. */
class CodedException(
    /** The numeric failure code. */
    val code: Int,
    /** The failure text. */
    override val message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)

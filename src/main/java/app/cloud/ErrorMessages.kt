package app.cloud

/** Turns failures into messages a person can read. */
object ErrorMessages {
    /** The message of a failure this app raised on purpose (a status or coded failure), else [fallback]. */
    fun describe(error: Throwable, fallback: String): String = when (error) {
        is ApiStatusException -> error.message
        is CodedException -> error.message
        else -> null
    }?.takeIf { it.isNotBlank() } ?: fallback
}

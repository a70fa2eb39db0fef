package app.cloud

/**
 * A failed call that carries the server's status code, e.g. 501 for a feature this build does not serve.
 */
class ApiStatusException(val statusCode: Int, override val message: String) : RuntimeException(message)

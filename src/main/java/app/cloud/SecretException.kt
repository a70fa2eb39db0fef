package app.cloud

/** A secret could not be read: the status [code] and why. */
class SecretException(val code: Int, override val message: String) : RuntimeException(message)

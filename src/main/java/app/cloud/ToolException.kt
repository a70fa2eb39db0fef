package app.cloud

/** A tool call that failed; the model gets [message] and, when set, the [hint] on what to do instead. */
class ToolException(message: String, val hint: String? = null) : RuntimeException(message)

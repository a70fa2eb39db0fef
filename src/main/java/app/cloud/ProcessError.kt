package app.cloud

/** Why a process gave no result. */
sealed class ProcessError(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    /** It ran past its time and was killed. */
    class Timeout : ProcessError("The process did not finish in time.")

    /** It could not be started. */
    class Start(cause: Throwable) : ProcessError("The process could not start.", cause)
}

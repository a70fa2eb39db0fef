package app.cloud

/** A provider call that failed with a status code: the same thing as a [CodedException]. */
typealias CallFailure = CodedException

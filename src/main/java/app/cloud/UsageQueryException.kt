package app.cloud

/**
 * Raised when the pulled cache refuses a query or a read: a statement that is not a read, a page below zero, a
 * table or column the cache does not have, or a statement SQLite refuses. [message] carries the reason verbatim;
 * the caller shows it to the user exactly as raised.
 *
 * @param message the reason the query was refused, shown to the user as-is
 */
class UsageQueryException(message: String) : RuntimeException(message)

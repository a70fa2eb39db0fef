package app.cloud

import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.rest.RestAnswer

/**
 * Turns the JSON error body of a failed REST call into an [AccessResult].
 */
object AccessClassifier {
    /**
     * Error codes reported as "not-enabled" rather than as denied or failed.
     */
    private val notEnabledErrorCodes = setOf(
        "MissingSubscriptionRegistration",
        "NoRegisteredProviderFound",
        "SubscriptionNotRegistered",
    )

    fun classify(answer: RestAnswer): AccessResult {
        if (answer.ok) return AccessResult.allowed
        val error = answer.json?.get("error")
        val code = error?.get("code")?.asString().orEmpty()
        val message = error?.get("message")?.asString().orEmpty()
        // Code and message give "AuthorizationFailed: text". When both are blank, this falls back
        // to "HTTP 403" or similar.
        val detail = listOf(code, message).filter { it.isNotBlank() }.joinToString(": ").ifBlank { "HTTP ${answer.status}" }
        return when {
            // This is checked before the status, so a 403 carrying a registration code still reads
            // as not-enabled.
            code in notEnabledErrorCodes -> AccessResult("not-enabled", detail)
            answer.status == 403 || code == "AuthorizationFailed" -> AccessResult("denied", detail)
            answer.status == 401 -> AccessResult("failed", "The sign-in was refused: $detail")
            else -> AccessResult("failed", detail)
        }
    }
}

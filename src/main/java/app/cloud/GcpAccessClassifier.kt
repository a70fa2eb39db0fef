package app.cloud

import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.rest.RestAnswer

/**
 * Turns one raw Google Cloud access-probe attempt into an [AccessResult],
 * from the raw response the moment it arrives.
 */
object GcpAccessClassifier {

    // Google signals "this API isn't enabled in this project" several different ways:
    // a raw REST error's `status`/`details.reason`/`errors.reason` field
    // (`SERVICE_DISABLED`/`accessNotConfigured`/`API_DISABLED`) or its prose `message`.
    // Every one of these signals is checked.
    fun classify(answer: RestAnswer): AccessResult {
        if (answer.ok) return AccessResult.allowed
        val error = answer.json?.get("error")
        // A missing or blank message falls back to the status, for example "HTTP 500", so every
        // result carries text.
        val message = error?.get("message")?.asString()?.takeIf { it.isNotBlank() } ?: "HTTP ${answer.status}"
        val reasons = buildList {
            error?.get("status")?.asString()?.let { add(it) }
            error?.get("details")?.forEach { it.get("reason")?.asString()?.let { reason -> add(reason) } }
            error?.get("errors")?.forEach { it.get("reason")?.asString()?.let { reason -> add(reason) } }
        }
        // These are checked before the status code, so a 403 carrying SERVICE_DISABLED reports
        // "not-enabled" rather than "denied".
        val knownDisabledSignal = "SERVICE_DISABLED" in reasons ||
            "accessNotConfigured" in reasons ||
            "API_DISABLED" in reasons ||
            "has not been used in project" in message ||
            "it is disabled" in message
        return when {
            knownDisabledSignal -> AccessResult("not-enabled", message)
            answer.status == 403 -> AccessResult("denied", message)
            answer.status == 401 -> AccessResult("failed", "The sign-in was refused: $message")
            else -> AccessResult("failed", message)
        }
    }
}

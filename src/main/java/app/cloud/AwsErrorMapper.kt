/*
 * Classifies AWS SDK failures. toAccessResult reduces a failure to a state of "denied",
 * "not-enabled" or "failed" plus a detail, while toIdentityFailure turns an identity-call failure
 * into a CodedException whose message names the profile. runOrRethrow wraps a block: a
 * CodedException passes through unchanged, and any other Exception goes to toHttpFailure, which
 * checks for an expired sign-in first and otherwise maps toAccessResult's state to an HTTP code.
 */
package app.cloud

import com.altatix.cloud.provider.AccessResult
import software.amazon.awssdk.awscore.exception.AwsServiceException
import software.amazon.awssdk.core.exception.SdkClientException

/**
 * Reads an AWS failure as an AccessResult, or as a CodedException carrying an HTTP code.
 */
object AwsErrorMapper {

  /**
   * These are compared exactly, case-sensitively, against the service error code.
   */
  private val denyCodes =
    setOf(
      "AccessDenied", "AccessDeniedException", "UnauthorizedOperation",
      "AuthorizationError", "AuthorizationErrorException"
    )
  private val notEnabledCodes =
    setOf(
      "OptInRequired", "SubscriptionRequiredException",
      "UnrecognizedClientException", "InvalidClientTokenId", "AuthFailure"
    )
  private val expiredCodes = setOf("ExpiredToken", "ExpiredTokenException")
  /**
   * Matched as case-insensitive substrings of a client exception's message.
   */
  private val expiredMarkers = listOf("expired", "SSO session", "Token has expired", "refresh failed")

  /**
   * Branch order matters: a 403 status, or a deny code, wins first, so a 403 carrying
   * OptInRequired reads as "denied". A 401 without a listed code becomes "not-enabled" with a
   * region hint.
   */
  fun toAccessResult(error: Throwable): AccessResult =
    when {
      error is AwsServiceException && (error.statusCode() == 403 || errorCode(error) in denyCodes) ->
        AccessResult("denied", describeError(error))

      error is AwsServiceException && errorCode(error) in notEnabledCodes ->
        AccessResult("not-enabled", describeError(error))

      error is AwsServiceException && error.statusCode() == 401 ->
        AccessResult(
          "not-enabled",
          "${describeError(error)} (the region may not be enabled for this account)"
        )

      // A client exception has no service response, so only its message, or a fixed text,
      // describes it.
      error is SdkClientException ->
        AccessResult("failed", error.message ?: "Could not reach AWS")

      error is AwsServiceException ->
        AccessResult("failed", describeError(error))
      else ->
        AccessResult("failed", error.message ?: error::class.simpleName)
    }

  /**
   * Client checks run from most to least specific: a login session needing renewal, then expiry
   * markers, then unloadable credentials, and finally 502. A service 401 or 403 both become 401,
   * because the profile's credentials were refused.
   */
  fun toIdentityFailure(error: Throwable, profile: String): CodedException =
    when {
      error is SdkClientException &&
        (error.message ?: "").contains("login_session") &&
        (error.message ?: "").contains("re-authenticate", ignoreCase = true) ->
        CodedException(
          401,
          "The login session for $profile needs renewal. Run aws login --profile $profile.",
          error
        )

      error is SdkClientException &&
        expiredMarkers.any { (error.message ?: "").contains(it, ignoreCase = true) } ->
        CodedException(
          401,
          "The sign-in for $profile has expired or is missing. Renew the session using this profile's sign-in command.",
          error
        )

      error is SdkClientException &&
        (error.message ?: "").contains("Unable to load credentials", ignoreCase = true) ->
        CodedException(401, "No credentials for $profile: ${error.message}", error)

      error is SdkClientException ->
        CodedException(502, "Could not reach AWS: ${error.message}", error)

      error is AwsServiceException && (error.statusCode() == 403 || error.statusCode() == 401) ->
        CodedException(401, "AWS refused the credentials of $profile: ${describeError(error)}", error)

      error is AwsServiceException ->
        CodedException(502, "AWS answered: ${describeError(error)}", error)

      else ->
        CodedException(502, error.message ?: "The identity call failed", error)
    }

  /**
   * Errors that are not Exceptions propagate untouched. Rethrowing CodedException first keeps an
   * already coded failure from being rewrapped as 502.
   */
  fun <T> runOrRethrow(block: () -> T): T =
    try {
      block()
    } catch (error: CodedException) {
      throw error
    } catch (error: Exception) {
      throw toHttpFailure(error)
    }

  /** Map an AWS error to an HTTP code: an expired sign-in 401, denied 403, not-enabled 409, otherwise 502. */
  fun toHttpFailure(error: Throwable): CodedException {
    // An expired sign-in is not this service's state: it asks for a new sign-in (401).
    if (error is AwsServiceException && errorCode(error) in expiredCodes ||
      error is SdkClientException && expiredMarkers.any { (error.message ?: "").contains(it, ignoreCase = true) }
    ) {
      return CodedException(401, "The sign-in has expired: ${if (error is AwsServiceException) describeError(error) else error.message}", error)
    }
    // For example, status 403 with "AccessDenied" gives "denied" and so 403, while
    // "InvalidClientTokenId" gives "not-enabled" and so 409.
    val result = toAccessResult(error)

    val code = when (result.state) {
      "denied" -> 403
      "not-enabled" -> 409
      else -> 502
    }

    return CodedException(code, result.detail ?: error.message ?: "The call failed", error)
  }

  private fun errorCode(error: AwsServiceException): String? =
    error.awsErrorDetails()?.errorCode()

  private fun describeError(error: AwsServiceException): String {
    // Code "AccessDenied" with message "User is not authorized" yields "AccessDenied: User is not
    // authorized". When neither is present, the result falls back to the exception message or
    // "HTTP " plus the status.
    val details = listOfNotNull(errorCode(error), error.awsErrorDetails()?.errorMessage()).joinToString(": ")

    return details.ifBlank { error.message ?: "HTTP ${error.statusCode()}" }
  }
}

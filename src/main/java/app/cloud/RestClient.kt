/*
 * Sends GET, JSON POST and form POST requests to URLs the environment builds from a path, all
 * through one shared JDK HTTP client. Each public method hands its builder to send, which adds a
 * 20-second timeout and maps timeouts to 504 and other I/O failures to 502; non-2xx statuses come
 * back as answers, not exceptions.
 */
package app.cloud

import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.provider.rest.RestAnswer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration

/** Plain REST calls through the JDK HTTP client. */
class RestClient(private val environment: CloudEnvironment) {

  /**
   * The 10-second connect timeout is separate from the 20-second per-request timeout set in send;
   * redirects are followed except from HTTPS to HTTP.
   */
  private val http: HttpClient =
      HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(10))
          .followRedirects(HttpClient.Redirect.NORMAL)
          .build()

  /** One GET, query string and all. */
  fun get(path: String, token: String): RestAnswer =
      send(
          HttpRequest.newBuilder(environment.rest(path))
              .header("Authorization", "Bearer $token")
              .header("Accept", "application/json")
              .GET(),
      )

  /** One POST with a JSON body. */
  fun postJson(path: String, body: String, token: String): RestAnswer =
      send(
          HttpRequest.newBuilder(environment.rest(path))
              .header("Authorization", "Bearer $token")
              .header("Content-Type", "application/json")
              .header("Accept", "application/json")
              .POST(HttpRequest.BodyPublishers.ofString(body)),
      )

  /** One POST of url-encoded form fields, no Authorization header. */
  fun postForm(path: String, form: Map<String, String>): RestAnswer {
    // Keys and values are both form-encoded, so a space becomes + and an & or = inside a value
    // cannot split a field, e.g. {a: "x y"} gives "a=x+y".
    val body = form.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
    return send(
        HttpRequest.newBuilder(environment.rest(path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body)),
    )
  }

  private fun send(builder: HttpRequest.Builder): RestAnswer {
    val request = builder.timeout(Duration.ofSeconds(20)).build()
    return try {
      val response = http.send(request, HttpResponse.BodyHandlers.ofString())
      RestAnswer(response.statusCode(), response.body().orEmpty())
    } catch (cause: HttpTimeoutException) {
      // HttpTimeoutException extends IOException, so this catch must come before the next one or
      // timeouts would be reported as 502.
      throw CodedException(
          HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
          "No answer within 20 s from ${request.uri().host}",
          cause,
      )
    } catch (cause: IOException) {
      throw CodedException(
          HttpURLConnection.HTTP_BAD_GATEWAY,
          "Could not reach ${request.uri().host}: ${cause.message}",
          cause,
      )
    }
  }

  private fun encode(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
}

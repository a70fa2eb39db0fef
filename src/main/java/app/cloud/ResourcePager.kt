package app.cloud

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.ReadResult
import com.altatix.cloud.provider.rest.RestAnswer
import java.net.URLEncoder
import tools.jackson.databind.JsonNode

/** Page walking, row projection and read shaping for REST list and read endpoints. */
object ResourcePager {

  /**
   * This cap bounds both the request count and the rows held in memory for one walk.
   */
  private const val MAX_PAGES = 200

  /**
   * Walks every page of a list endpoint and projects each row to a [CloudResourceResponse].
   * A walk that is still going after [MAX_PAGES] pages is refused with a 507.
   */
  fun fetchAllPages(
      client: RestClient,
      firstUrl: String,
      token: String,
      defaultRegion: String?,
      kind: String,
      onPage: (String) -> Unit,
      /** The error to throw for a page whose answer is not ok. */
      onError: (RestAnswer) -> CodedException,
  ): List<CloudResourceResponse> {
    val out = mutableListOf<CloudResourceResponse>()
    // Before the first request, a page size of 1 is raised to 500.
    var url: String? = normalizePageSize(firstUrl)
    for (page in 0 until MAX_PAGES) {
      if (url == null) break
      onPage(kind)
      val answer = client.get(url, token)
      if (!answer.ok) throw onError(answer)
      // An ok answer with no JSON body is the last page.
      val json = answer.json ?: run { url = null; break }
      // the rows sit under `value`, or else under the first array property
      val items = extractItems(json)
      items.forEach { out += toResource(it, defaultRegion, kind) }
      // nextLink wins over nextPageToken. A blank value counts as absent, which ends the walk
      // after this page.
      url = json.get("nextLink")?.asString()?.takeIf { it.isNotBlank() }
          ?: json.get("nextPageToken")?.asString()?.takeIf { it.isNotBlank() }?.let { token ->
            // only a body token: the next page's url is built from the first one
            withQueryParam(firstUrl, "pageToken", token)
          }
    }
    // A continuation still set after the loop means the walk hit the page cap.
    if (url != null) throw CodedException(
        507,
        "$kind has more than $MAX_PAGES pages; read it with a filter instead."
    )
    return out
  }

  /**
   * A `read` answer: the parsed body with its secrets redacted by [SecretRedactor], what the
   * redactor collected, and the continuation (a body token, else a link).
   */
  fun readPage(
      client: RestClient,
      url: String,
      token: String,
      operation: String,
      /** The error to throw for an answer that is not ok. */
      onError: (RestAnswer) -> CodedException,
  ): ReadResult {
    val answer = client.get(url, token)
    if (!answer.ok) throw onError(answer)
    // A JSON body becomes plain maps and lists for the redactor. A non-JSON body falls back to the
    // raw text.
    val body = answer.json?.let { Json.mapper.convertValue(it, Any::class.java) } ?: answer.body
    val redacted = mutableListOf<String>()
    val masked = SecretRedactor.redactValue(body, redacted)
    // the continuation is read from the body as received
    val page = body as? Map<*, *>
    // Here the body token wins over the link, the reverse of fetchAllPages. A non-string value
    // gives null.
    val next = page?.let { it["nextPageToken"] ?: it["nextLink"] } as? String
    return ReadResult(operation = operation, value = masked, next = next, hidden = redacted)
  }

  /** One list answer's rows: the `value` array, else the first array property, else none. */
  private fun extractItems(json: JsonNode): List<JsonNode> {
    val array = json.get("value")?.takeIf { it.isArray }
    return array?.toList()
        ?: json.properties()
            .firstOrNull { (_, holder) -> holder.isArray }
            ?.value
            ?.toList()
            .orEmpty()
  }

  /** Projects one row, taking each field from the first of its candidate paths that holds text. */
  private fun toResource(node: JsonNode, defaultRegion: String?, type: String): CloudResourceResponse {
    // A row that is bare text (Cloud Logging's log names) is its own id. "?" is used when no id
    // field holds text, and the name falls back to this id.
    val id = firstText(node, "id", "selfLink", "name") ?: node.takeIf { it.isString }?.asString() ?: "?"
    // Only the last path segment is kept, e.g. "projects/p/instances/db1" gives "db1".
    val name = (firstText(node, "displayName", "name", "id") ?: id).substringAfterLast('/')
    val attrs = linkedMapOf<String, String>()
    firstText(node, "type")?.let { attrs["type"] = it }
    firstText(node, "sku.name", "settings.tier", "tier", "machineType")?.let {
      attrs["size"] = it.substringAfterLast('/')
    }
    firstText(node, "databaseVersion", "properties.version", "currentMasterVersion", "kind")?.let {
      attrs["version"] = it
    }
    firstText(
        node,
        "createTime",
        "creationTimestamp",
        "timeCreated",
        "properties.creationDate",
    )?.let { attrs["created"] = it }
    // When the row names no location, the defaultRegion argument stands in as the region.
    val region = firstText(node, "location", "region", "zone")?.substringAfterLast('/') ?: defaultRegion
    val state =
        firstText(
            node,
            "state",
            "status",
            "properties.provisioningState",
            "properties.state",
            "lifecycleState",
        )
    return CloudResourceResponse(
        id = id,
        name = name,
        kind = type,
        region = region,
        state = state,
        details = attrs,
    )
  }

  /**
   * The \b leaves 10 or 100 untouched, e.g. "?pageSize=1&x=2" becomes "?pageSize=500&x=2". %24 is
   * an encoded '$'.
   */
  private fun normalizePageSize(url: String): String =
      // A page size of 1 is raised to 500.
      url.replace(Regex("([?&](?:pageSize|maxResults|%24top)=)1\\b"), "$1500")

  /** Sets (or replaces) one query param on a URL. */
  private fun withQueryParam(url: String, name: String, value: String): String {
    val clean = normalizePageSize(url)
    // This removes every existing occurrence of the param before appending it, e.g.
    // "a?x=1&pageToken=t" and "a?pageToken=t&x=1" become "a?x=1", then "&pageToken=new" is added.
    val rest = clean.replace(Regex("(?<=[?&])$name=[^&]*(&|$)"), "").trimEnd('?', '&')
    val sep = if (rest.contains('?')) '&' else '?'
    val encoded = URLEncoder.encode(value, Charsets.UTF_8)
    return rest + sep + name + '=' + encoded
  }

  /**
   * A dotted path walks nested objects, and path() yields a missing node rather than null. Only a
   * non-blank scalar counts.
   */
  private fun firstText(node: JsonNode, vararg paths: String): String? =
      paths.firstNotNullOfOrNull { p ->
        p.split('.')
            .fold(node as JsonNode?) { n, seg ->
              n?.path(seg)
            }
            ?.takeIf { it.isValueNode }
            ?.asString()
            ?.ifBlank { null }
      }
}

/*
 * Fetches one page of Google Cloud log entries for a project and returns it as log lines plus a
 * continuation token. fetchLogs builds a Cloud Logging filter from the query, reports the request
 * through onRequest, then posts it with a token taken from tokenProvider for that call. Each
 * returned entry is turned into a line by two helpers: sourceOf labels where the entry came from,
 * and messageOf extracts its text, which LogAnalyzer then cleans and uses to set the level. A
 * non-ok answer is never parsed; the exception from errorFactory is thrown instead.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import com.altatix.cloud.provider.rest.RestAnswer
import tools.jackson.databind.JsonNode
import java.time.Instant

/**
 * Pulls Google Cloud logs via the Cloud Logging REST API (`entries:list`),
 * authorized with the bearer token from [tokenProvider]. A failed answer is
 * turned into an exception by [errorFactory] and thrown.
 */
class GcpLogsClient(
    private val client: RestClient,
    private val tokenProvider: () -> String,
    private val projectId: String,
    private val errorFactory: (RestAnswer) -> CodedException,
) {

    /**
     * The time range term is always present. The groups term, text term and raw filter term are
     * each dropped when their input is empty or null, and the remaining terms are joined with AND.
     */
    fun fetchLogs(query: LogsQuery, onRequest: (method: String) -> Unit): LogsResult {
        val filter = listOf(
            """timestamp >= "${query.from}" AND timestamp <= "${query.to}"""",
            // Each log group becomes a `logName:` term, a trailing `*` dropped.
            query.groups.takeIf { it.isNotEmpty() }?.joinToString(" OR ", "(", ")") { group ->
                "logName:\"${group.trimEnd('*').replace("\"", "")}\""
            },
            query.text?.let { "\"${it.replace("\"", "")}\"" },
            query.filter?.let { "($it)" },
        ).filterNotNull().joinToString(" AND ")

        // pageToken is sent only when continuing from an earlier page, and the query limit becomes
        // the page size.
        val payload = Json.write(buildMap<String, Any> {
            put("resourceNames", listOf("projects/$projectId"))
            put("filter", filter)
            put("orderBy", "timestamp asc")
            put("pageSize", query.limit)
            query.next?.let { put("pageToken", it) }
        })
        // This is reported before the post, so it is counted even when the call then fails.
        onRequest("POST logging/v2/entries:list")
        val answer = client.postJson(
            path = "https://logging.googleapis.com/v2/entries:list",
            body = payload,
            token = tokenProvider(),
        )
        if (!answer.ok) throw errorFactory(answer)

        // A body without entries gives an empty line list rather than an error.
        val entries = answer.json?.get("entries")?.toList().orEmpty()
        val lines = entries.map { entry ->
            val level = entry["severity"]?.asString()
            // Cleaning happens first, so the level is classified from the cleaned text together
            // with the entry's severity.
            val text = LogAnalyzer.cleanMessage(messageOf(entry))
            CloudLogLineResponse(
                at = Instant.parse(entry["timestamp"].asString()).toEpochMilli(),
                message = text,
                // Human-readable source: resource type plus service name.
                source = sourceOf(entry),
                level = LogAnalyzer.classifyLevel(text, level),
            )
        }
        // When no groups were requested, the project resource name is returned as the group. A
        // blank or missing nextPageToken becomes null, which marks the last page.
        return LogsResult(
            lines = lines,
            groups = query.groups.ifEmpty { listOf("projects/$projectId") },
            next = answer.json?.get("nextPageToken")?.asString()?.takeIf { it.isNotBlank() },
        )
    }

    // The resource type (Cloud Run, GCE instance, GKE container, Cloud Function…)
    // plus the service/function/instance name.
    private fun sourceOf(entry: JsonNode): String {
        val labels = entry["resource"]?.get("labels")
        // The name is taken from service_name first, then function_name, then instance_id.
        val name = labels?.get("service_name")?.asString()
            ?: labels?.get("function_name")?.asString()
            ?: labels?.get("instance_id")?.asString()
        val type = entry["resource"]?.get("type")?.asString()
        // For example, type "cloud_run_revision" with service "api" gives "cloud_run_revision
        // api". With neither present, logName "projects/p/logs/stdout" gives "stdout".
        return listOfNotNull(type, name).joinToString(" ").ifEmpty {
            // No resource type or name - fall back to the last part of the log name.
            entry["logName"]?.asString()?.substringAfterLast('/').orEmpty()
        }
    }

    /**
     * Payloads are checked in a fixed order (text, JSON, HTTP request, proto), and the first one
     * present decides the message.
     */
    private fun messageOf(entry: JsonNode): String {
        entry["textPayload"]?.asString()?.let { return it }
        entry["jsonPayload"]?.let { payload ->
            payload["message"]?.asString()?.let { return it }
            payload["msg"]?.asString()?.let { return it }
            // Once a jsonPayload exists, later payload kinds are never consulted, even when it has
            // no message or msg field.
            return Json.write(payload)
        }
        // This joins method, URL and status with spaces, skipping any that are missing, for
        // example "GET /health 200".
        entry["httpRequest"]?.let { http ->
            return listOfNotNull(
                http["requestMethod"]?.asString(),
                http["requestUrl"]?.asString(),
                http["status"]?.asString(),
            ).joinToString(" ")
        }
        entry["protoPayload"]?.let { proto ->
            return proto["status"]?.get("message")?.asString()
                ?: proto["methodName"]?.asString()
                ?: Json.write(proto)
        }
        // An entry with none of the known payloads gets an empty message.
        return ""
    }
}

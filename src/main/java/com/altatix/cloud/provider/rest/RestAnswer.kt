package com.altatix.cloud.provider.rest

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/**
 * One REST answer as received: the HTTP [status] and the raw [body]. [json] is the parsed body, or null when
 * the body is not JSON.
 */
data class RestAnswer(val status: Int, val body: String) {
    /** Whether the status is a 2xx one. */
    val ok: Boolean get() = status in 200..299

    val json: JsonNode? by lazy {
        runCatching { Json.mapper.readTree(body) }.getOrNull()?.takeUnless { it.isMissingNode || it.isNull }
    }
}

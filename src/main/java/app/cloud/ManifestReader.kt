/*
 * Turns the loosely typed maps of a parsed Kubernetes manifest into typed values and list rows.
 * The readers never throw on a value of the wrong shape. That lets toObjectResponse chain them
 * through metadata and spec without checks: a missing field gives an empty name, a null namespace
 * or an empty selector.
 */
package app.cloud

import com.altatix.client.response.kube.KubeObjectResponse
import com.altatix.cloud.kube.KubeKind

/**
 * Reads the loosely typed maps of a Kubernetes manifest: each reader gives an empty value, or
 * null, where the manifest holds something of another shape.
 */
object ManifestReader {

    /** The value as a map with string keys; empty when it is not a map. */
    fun asMap(value: Any?): Map<String, Any?> =
        (value as? Map<*, *>)?.entries?.associate { (key, item) -> key.toString() to item }.orEmpty()

    /** The value as a list; empty when it is not a list. */
    fun asList(value: Any?): List<Any?> = (value as? List<*>).orEmpty()

    /** The value as text; null when it is absent. */
    fun asString(value: Any?): String? = value?.toString()

    /** The value as a map of texts, leaving out absent values; null when it is not a map or empty. */
    fun asMapOrNull(value: Any?): Map<String, String>? =
        (value as? Map<*, *>)
            ?.entries
            ?.mapNotNull { (key, item) -> item?.let { key.toString() to it.toString() } }
            ?.toMap()
            ?.takeIf { it.isNotEmpty() }

    /**
     * The list row of one resource: its name, its namespace when its kind is namespaced, its
     * creation time and the labels its selector matches. A Service selects by plain labels, a
     * controller by `matchLabels`.
     */
    fun toObjectResponse(kind: KubeKind, resource: Map<String, Any?>): KubeObjectResponse {
        val metadata = asMap(resource["metadata"])
        // A missing spec or selector becomes an empty map through the chained asMap calls, so
        // labels below comes out null and the row gets an empty selector.
        val selector = asMap(asMap(resource["spec"])["selector"])
        // A label selector is told from a plain label map by its matchLabels or matchExpressions
        // key; a selector holding only matchExpressions yields no labels.
        val labels =
            if ("matchLabels" in selector || "matchExpressions" in selector) {
                asMapOrNull(selector["matchLabels"])
            } else {
                asMapOrNull(selector)
            }
        return KubeObjectResponse(
            name = asString(metadata["name"]).orEmpty(),
            namespace = if (kind.namespaced) asString(metadata["namespace"]) else null,
            createdAt = asString(metadata["creationTimestamp"])?.let(TimestampParser::parse),
            selector = labels.orEmpty(),
        )
    }
}

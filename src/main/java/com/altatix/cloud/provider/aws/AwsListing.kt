package com.altatix.cloud.provider.aws

/**
 * One listing call of a catalog service and where its rows sit in the answer.
 *
 * [items] is the dotted path of the item list in the answer; [id], [name] and [state] are dotted
 * paths inside one item. An empty [id] means the items are plain strings, each its own id and
 * name. [facts] pairs a detail label with its path. [next] is the path of the next-page token in
 * the answer body, when it is not at the top. [client] names the client to call when it is not
 * the service's own, and [params] are sent with every page.
 */
data class AwsListing(
    val operation: String,
    val items: String,
    val kind: String,
    val id: String,
    val name: String = "",
    val state: String? = null,
    val facts: List<Pair<String, String>> = emptyList(),
    val next: String? = null,
    val client: String? = null,
    val params: Map<String, Any?> = emptyMap(),
)

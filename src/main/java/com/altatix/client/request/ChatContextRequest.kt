package com.altatix.client.request

/** What comes with one chat message: its text and what the person pointed at with @. */
data class ChatContextRequest(
    val text: String? = null,
    val mentions: List<ChatMention>? = null,
)

/** One thing the person pointed at with @; [cloud] is set when it is a cloud resource. */
data class ChatMention(
    val cloud: CloudMention? = null,
)

/** A cloud resource pointed at with @, given as cloud_browse opens it. */
data class CloudMention(
    val connection: String,
    val service: String,
    val kind: String,
    val id: String,
    val name: String? = null,
)

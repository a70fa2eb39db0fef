package com.altatix.client.response

/** A card a tool puts in the chat: its id, its type (which card draws it), its title and what it shows. */
data class WidgetResponse(
    val id: String,
    val type: String,
    val title: String,
    val data: Map<String, Any?>,
)

package app.cloud

import com.altatix.client.response.WidgetResponse

/**
 * What a tool answers: [text] for the model, [summary] as the short label in the transcript, the card it puts in
 * the chat, and [guidance] on what the model does next.
 */
data class ToolOutcome(
    val text: String,
    val summary: String,
    val widget: WidgetResponse? = null,
    val guidance: String? = null,
)

package app.cloud

/** The ids of the cards tools put in the chat. */
object WidgetIds {
    /** The card of this tool call; one call puts at most one card. */
    fun forContext(context: ToolContext): String = "card-${context.callId}"
}

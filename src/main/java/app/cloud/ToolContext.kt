package app.cloud

/** The call a tool runs in; [callId] is the model's id for this tool call. */
data class ToolContext(val callId: String)

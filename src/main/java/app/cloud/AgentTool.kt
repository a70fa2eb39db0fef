/*
 * A tool definition that runs with JSON arguments and a context.
 */
package app.cloud

import tools.jackson.databind.JsonNode

/** A tool the agent runs with the model's arguments. */
interface AgentTool : ToolDefinition {
    suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome
}

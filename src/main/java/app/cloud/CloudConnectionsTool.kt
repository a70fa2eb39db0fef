/*
 * Lists the connections from the cloud API and returns them as one text, with a count header and
 * one line per connection from CloudDescriptions.describeConnection, or a fixed sentence when
 * there are none.
 */
package app.cloud

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads cloud connections: who each acts as, in which account, which regions
 * it can see, when access was last checked. Read-only.
 */
class CloudConnectionsTool(private val cloud: CloudApi) : AgentTool {
    override val name = "cloud_connections"
    override val title = "Reading cloud connections"
    override val description =
        "List the cloud connections the person made: who each acts as, in which " +
            "account, its regions, and the last access check."
    /**
     * The schema has no properties, so execute reads nothing from args.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        val connections = cloud.listConnections()
        val text =
            if (connections.isEmpty()) {
                "No connection yet."
            } else {
                "Connections (${connections.size}):\n" +
                    connections.joinToString("\n") { CloudDescriptions.describeConnection(it) }
            }
        // The summary gives the count even when it is zero, as "0 connections".
        return ToolOutcome(text, summary = "${connections.size} connections")
    }
}

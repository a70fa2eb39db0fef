/*
 * Exposes a tool that looks up one connection by the id in its arguments and reports that
 * connection's access entries. The text comes from CloudDescriptions, and the summary counts the
 * entries whose state is allowed.
 */
package app.cloud

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Fetches a connection and says what it may read. */
class CloudAccessCheckTool(private val connections: CloudApi) : AgentTool {
    override val name = "cloud_check_access"
    override val title = "Checking what the connection may read"
    override val description =
        "Run one cheap read per service and region with a connection, and say what it may read: " +
            "allowed, denied, not enabled, or failed, with the provider's reason. Reads only; nothing in the cloud changes."
    override val schema = JsonObjectSchema.builder()
        .addStringProperty("connection", "The connection's id, as cloud_connections gave it.")
        .required("connection")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutcome {
        val id = args.stringArg("connection")
            ?: throw ToolException("connection is required.", "call cloud_connections for the ids.")
        // A 401 status adds a hint to propose the sign-in step; any other status passes its
        // message on with no hint.
        val connection = try {
            connections.getConnection(id)
        } catch (e: ApiStatusException) {
            throw ToolException(
                e.message,
                if (e.statusCode == 401) "the sign-in needs renewing: propose show_cloud_sign_in." else null,
            )
        }
        // Example: three access entries, two of them allowed, give the summary "2 of 3 allowed";
        // no entries give "0 of 0 allowed".
        val allowed = connection.access.count { it.state == "allowed" }
        return ToolOutcome(
            text = CloudDescriptions.describeConnection(connection),
            summary = "$allowed of ${connection.access.size} allowed",
        )
    }
}

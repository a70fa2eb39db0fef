package app.cloud

import com.altatix.client.response.cloud.CloudConnectionResponse
import tools.jackson.databind.JsonNode

/**
 * The cloud tools the agent reads a connected cloud with.
 */
object ToolRegistry {
    /** The cloud tools. */
    fun createTools(client: CloudApi): List<AgentTool> =
        listOf(
            CloudInventoryTool(client),
            CloudBrowseTool(client),
            CloudReadTool(client),
        )

    /** The named connection, or the only one there is. */
    suspend fun resolveConnection(client: CloudApi, arguments: JsonNode): String {
        // A named connection is returned as given, without checking that it exists, and the
        // connections are not listed.
        arguments.stringArg("connection")?.let { return it }
        val all: List<CloudConnectionResponse> = client.listConnections()
        // With none or several connections and none named, the call fails. Several are each listed
        // with id, name, provider and account so the agent can choose.
        return when (all.size) {
            0 -> throw ToolException("There is no connection yet.", "propose one with show_cloud_connect.")
            1 -> all.single().id
            else -> throw ToolException(
                "Say which connection: ${all.joinToString { "`${it.id}` ${it.name} (${it.provider}, ${it.account})" }}.",
                null,
            )
        }
    }
}

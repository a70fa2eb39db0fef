/*
 * Asks the client for one discovery snapshot and formats it into four sections: sign-ins, clues
 * from the open folder, suggestions and installed tools. The tool takes no arguments, so its empty
 * schema is all the agent sends. Sign-ins print in the order the client returns them, each through
 * CloudDescriptions.describeProfile, so the heading's "best fit first" depends on that order.
 */
package app.cloud

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lists this machine's cloud sign-ins ranked for the open folder, what the folder says about its cloud, and which cloud tools are installed.
 */
class CloudSignInsTool(private val client: CloudApi) : AgentTool {
    override val name = "cloud_sign_ins"

    override val title = "Looking for cloud sign-ins"
    override val description =
        "List every cloud sign-in on this machine (AWS profiles and SSO sessions, gcloud accounts and" +
            " Application Default Credentials, az subscriptions, keys in the environment) ranked for the open" +
            " folder, what the folder says about where it deploys (Terraform providers and backends, ARNs, .envrc," +
            " CI), and which cloud tools are installed. Names and facts only: never a key or token."
    override val schema = JsonObjectSchema.builder().build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutcome {
        val discovery = client.discover()
        val text =
            buildString {
                append("Sign-ins on this machine, best fit for the folder first (${discovery.profiles.size}):\n")
                // An empty list still prints a "none" line, so each section heading is always
                // followed by something.
                if (discovery.profiles.isEmpty()) {
                    append("- none\n")
                } else {
                    discovery.profiles.forEach { append(CloudDescriptions.describeProfile(it)).append('\n') }
                }
                append("\nWhat the open folder says (${discovery.clues.size}):\n")
                if (discovery.clues.isEmpty()) {
                    append("- nothing about a cloud\n")
                } else {
                    // Each clue cites where it was found as file:line after its summary.
                    discovery.clues.forEach {
                        append("- ${it.provider} ${it.kind}: ${it.summary} (${it.file}:${it.line})\n")
                    }
                }
                // An empty suggestion list prints "Suggested: none" instead of a bare label.
                append("\nSuggested: ${discovery.suggested.ifEmpty { listOf("none") }.joinToString()}")
                // Tools maps a tool name to whether it is installed; true prints "yes", false
                // prints "no".
                append(
                    "\nInstalled tools: ${discovery.tools.entries.joinToString {
                        "${it.key} ${if (it.value) "yes" else "no"}"
                    }}",
                )
            }
        // The second value counts both lists, for example "3 sign-ins, 2 clues".
        return ToolOutcome(text, "${discovery.profiles.size} sign-ins, ${discovery.clues.size} clues")
    }
}

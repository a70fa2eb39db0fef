/*
 * Finds a tool by exact name, taking the first match, or null.
 */
package app.cloud

/** The tools an agent offers, by name. */
class ToolSet(val tools: List<AgentTool>) {
    operator fun get(name: String): AgentTool? = tools.firstOrNull { it.name == name }
}

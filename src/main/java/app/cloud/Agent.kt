/*
 * Describes an agent by its tool set, skills and prompt, and picks the skills a chat message turns
 * on. matchedSkillIds tests each skill's trigger regex against the request text, and
 * activeSkillIds falls back to every skill id when nothing matched. kindOf delegates to
 * defaultKind, which lowercases the tool's effect name, so an agent can override the kind of a
 * single tool.
 */
package app.cloud

import com.altatix.ai.session.SessionSkill
import com.altatix.client.request.ChatContextRequest

/** An agent: its tools, its skills, the prompt it runs under, and which skills a message turns on. */
interface Agent {
    val id: String
    val registry: ToolSet
    val skills: List<SessionSkill>
    val skillIds: Set<String> get() = skills.map { it.id }.toSet()

    /** The most tool calls one turn may make; null for no limit. */
    val maxSteps: Int? get() = null
    val systemPrompt: String

    /** The skills active for [request]: those it matches, or every skill when it matches none. */
    fun activeSkillIds(connectionId: String, request: ChatContextRequest?): Set<String> =
        matchedSkillIds(connectionId, request).ifEmpty { skillIds }

    /** The skills whose trigger occurs in the message's text; none without a text. */
    fun matchedSkillIds(connectionId: String, request: ChatContextRequest?): Set<String> {
        val text = request?.text ?: return emptySet()
        // containsMatchIn finds the trigger anywhere in the text, so a trigger need not match the
        // whole message.
        return skills.filter { it.trigger.containsMatchIn(text) }.map { it.id }.toSet()
    }

    /** The kind of tool call [t] is: "act", "stateful_read" or "read". */
    fun kindOf(t: ToolDefinition): String = defaultKind(t)

    /** The kind the tool's own effect gives. */
    fun defaultKind(t: ToolDefinition): String = t.effect.name.lowercase()
}

/*
 * Exposes the session's skills to the model as a single tool. The description and schema list
 * every skill id once, when the tool is built. execute looks up the requested id and returns that
 * skill's instructions together with its tool names.
 */
package app.cloud

import com.altatix.ai.session.SessionSkill
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Hands the model the instructions of one of the agent's skills, with the tools it uses. */
class SkillsTool(private val skills: List<SessionSkill>) : AgentTool {
    override val name = "read_skill"
    override val title = "Reading a skill"
    override val description =
        "Read the instructions of one of your skills before answering a question it fits: " +
            skills.joinToString("; ") { "${it.id}: ${it.whenToUse}" } + "."
    override val schema =
        JsonObjectSchema.builder()
            .addStringProperty("skill", "The skill's id: ${skills.joinToString { it.id }}.")
            .required("skill")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // A missing argument, a JSON null or a non-value node all fail here, before the lookup.
        val id = args.stringArg("skill") ?: throw ToolException("skill is required.")
        // Ids must match exactly; any other id fails with a hint listing the valid ones.
        val skill =
            skills.firstOrNull { it.id == id }
                ?: throw ToolException("There is no skill `$id`.", "use one of ${skills.joinToString { it.id }}.")
        return ToolOutcome("${skill.instructions}\n\nIts tools: ${skill.tools.joinToString()}.", skill.id)
    }
}

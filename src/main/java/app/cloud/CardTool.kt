/*
 * Defines the show_choices tool. Its schema asks the model for a question and a list of answer
 * strings, and execute checks both and returns an outcome carrying a choices widget. The widget id
 * comes from the tool context, and the guidance tells the agent to stop, since the answer arrives
 * only as the person's next message.
 */
package app.cloud

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Puts a card in the chat that asks the person one question with answers to click; the answer they pick comes back
 * as their next message.
 */
class CardTool : AgentTool {
    override val name = "show_choices"
    override val title = "Asking the person to choose"
    override val description =
        "Put a card in the chat that asks the person one question with a few answers to click, such as which " +
            "account to use. The answer they pick comes back as their next message."
    override val schema =
        JsonObjectSchema.builder()
            .addStringProperty("question", "The question, in one sentence.")
            .addProperty(
                "choices",
                JsonArraySchema.builder()
                    .description("The answers to click, each a few words.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .required("question", "choices")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // A missing question fails before choices are checked, so a call lacking both reports only
        // the question.
        val question = args.stringArg("question") ?: throw ToolException("question is required.")
        val choices = args.stringList("choices")
        // An empty list fails with a hint naming what to give.
        if (choices.isEmpty()) throw ToolException("choices is required.", "give the answers the person can click.")
        return ToolOutcome(
            text = "The person now sees a card asking: $question",
            summary = question,
            widget =
                WidgetResponse(
                    id = WidgetIds.forContext(context),
                    type = "choices",
                    title = question,
                    data = mapOf("question" to question, "choices" to choices),
                ),
            guidance = "stop here: the person's answer comes as their next message.",
        )
    }
}

/*
 * Describes a tool to the model and the host. An implementer must supply only name, title,
 * description and schema, and the defaults give a read-only tool that needs sign-in, needs no
 * confirmation and is offered.
 */
package app.cloud

import com.altatix.ai.agent.ToolEffect
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** What the model and the host know of a tool before running it: its name, texts, arguments and flags. */
interface ToolDefinition {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema

    /** What running it does; a tool that changes something or proposes a card is [ToolEffect.ACT]. */
    val effect: ToolEffect get() = ToolEffect.READ

    /**
     * Both READ and STATEFUL_READ count as read-only, and only ACT does not.
     */
    val readOnly: Boolean get() = effect != ToolEffect.ACT
    val needsConfirmation: Boolean get() = false
    val needsSignIn: Boolean get() = true

    /** True switches the tool off: it is not offered to the model. */
    val disabled: Boolean get() = false
}

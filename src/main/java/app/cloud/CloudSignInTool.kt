/*
 * Proposes a cloud sign-in without running it. It checks provider and ref, looks the pair up among
 * the sign-ins that discovery reports, and returns a card carrying that profile's login command.
 * The guidance tells the model to stop and wait for the person.
 */
package app.cloud

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Proposes a sign-in as a card carrying the sign-in's own login command; only the
 * person runs it.
 */
internal class CloudSignInTool(
    private val client: CloudApi,
) : AgentTool {
    override val name = "show_cloud_sign_in"
    override val title = "Proposing a sign-in"
    override val description =
        "Put a card in the chat that runs a sign-in's own login command " +
            "(aws sso login, gcloud auth login, az login) when the person clicks it; their browser opens for them to approve. " +
            "Use it for a sign-in whose session is expired or none. You cannot run it yourself."

    override val schema =
        JsonObjectSchema.builder()
            .addStringProperty("provider", "aws, gcp or azure.")
            .addStringProperty("ref", "The sign-in's ref, as cloud_sign_ins gave it.")
            .addStringProperty("why", "One sentence: why this sign-in.")
            .required("provider", "ref", "why")
            .build()

    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolOutcome {
        // Only provider and ref are checked here. A missing why reaches the card data as null.
        val provider = args.stringArg("provider") ?: throw ToolException("provider is required.")
        val ref = args.stringArg("ref") ?: throw ToolException("ref is required.")

        // Discovery runs on every call, and the match needs both provider and ref to equal the
        // arguments exactly; there is no trimming or case folding.
        val discovery = client.discover()
        val profile =
            discovery.profiles.firstOrNull { it.provider == provider && it.ref == ref }
                ?: throw ToolException(
                    "There is no $provider sign-in `$ref` on this machine.",
                    "use a ref exactly as cloud_sign_ins gave it.",
                )
        // A profile whose signIn is null cannot be proposed. The error names its kind so the model
        // can explain how that sign-in works instead.
        val command =
            profile.signIn
                ?: throw ToolException(
                    "${profile.label} has no sign-in command: it signs in with ${profile.kind}.",
                )
        // The summary is the command itself. The card data repeats provider and ref alongside the
        // label and command.
        return ToolOutcome(
            text = "The person now sees a card to run `$command`.",
            summary = command,
            widget =
                WidgetResponse(
                    id = WidgetIds.forContext(context),
                    type = "cloud_sign_in",
                    title = "Sign in: ${profile.label}",
                    data =
                        mapOf(
                            "provider" to provider,
                            "ref" to ref,
                            "label" to profile.label,
                            "command" to command,
                            "why" to args.stringArg("why"),
                        ),
                ),
            guidance = "stop here: the person signs in from the card, and says so in their next message.",
        )
    }
}

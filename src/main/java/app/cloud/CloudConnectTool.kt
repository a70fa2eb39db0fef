/*
 * Validates a model's connection proposal against the sign-ins found on this machine and turns it
 * into a card, without connecting anything itself. The schema declares the arguments, and execute
 * checks provider and ref, tidies the optional regions, and copies the arguments plus the matching
 * profile's account, principal and session into the widget data. The returned text and guidance
 * tell the model that a card is shown and that it should wait for the person's reply.
 */
package app.cloud

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Proposes a cloud connection. The model picks a provider and a stored
 * sign-in by their refs; the connecting is the person's click (one identity
 * call, then an access check) and the result reaches the model as their next
 * message. Regions and the project/subscription default to the sign-in's own.
 */
class CloudConnectTool internal constructor(private val client: CloudApi) :
    AgentTool {
    override val name: String = "show_cloud_connect"

    override val title: String = "Proposing a connection"

    override val description: String =
        "Put a card in the chat that connects a sign-in for the open " +
            "folder when the person clicks it: one identity call, then " +
            "an access check. Propose the sign-in that fits the folder; " +
            "regions and the project or subscription default to the " +
            "folder's and the sign-in's."

    /**
     * Only provider, ref, name and why are required; regions and scope may be absent, and regions
     * must be an array of strings.
     */
    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("provider", "aws, gcp or azure.")
            .addStringProperty("ref", "The sign-in's ref, as cloud_sign_ins gave it.")
            .addStringProperty("name", "A short name for the connection: `Shop prod`.")
            .addProperty(
                "regions",
                JsonArraySchema.builder()
                    .description("Regions to read, the folder's first. Empty for the defaults.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .addStringProperty(
                "scope",
                "The Google Cloud project or Azure subscription, when not the sign-in's own.",
            )
            .addStringProperty(
                "why",
                "One sentence: why this sign-in, from cloud_sign_ins' reasons.",
            )
            .required("provider", "ref", "name", "why")
            .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutcome {
        // A missing provider or ref ends the call with a ToolException before discover() is ever
        // called.
        val provider = args.stringArg("provider") ?: throw ToolException("provider is required.")
        val ref = args.stringArg("ref") ?: throw ToolException("ref is required.")
        // Discovery runs on every call, and a profile must match both provider and ref, so a
        // correct ref paired with the wrong provider is rejected too.
        val profile =
            client.discover().profiles
                .firstOrNull { it.provider == provider && it.ref == ref }
                ?: throw ToolException(
                    "There is no $provider sign-in `$ref` on this machine.",
                    hint = "use a ref exactly as cloud_sign_ins gave it.",
                )
        // An absent or non-array regions gives an empty list; each entry is trimmed and blanks are
        // dropped, so [" us-east-1 ", "  "] becomes ["us-east-1"].
        val regions = args.get("regions")?.takeIf { it.isArray }?.mapNotNull {
            it.asString()?.trim()?.takeIf(String::isNotBlank)
        }.orEmpty()
        // The schema requires name, but if it is missing anyway the profile's label is used.
        val name = args.stringArg("name") ?: profile.label
        // The model's text names only the profile label; the card data below carries everything
        // the click needs, and scope and why stay null when they were not given.
        return ToolOutcome(
            text = "The person now sees a card to connect ${profile.label}.",
            summary = profile.label,
            widget =
                WidgetResponse(
                    id = WidgetIds.forContext(ctx),
                    type = CARD_TYPE,
                    title = "Connect: $name",
                    data =
                        mapOf(
                            "provider" to provider,
                            "ref" to ref,
                            "name" to name,
                            "regions" to regions,
                            "scope" to args.stringArg("scope"),
                            "why" to args.stringArg("why"),
                            "account" to profile.account,
                            "accountNoun" to ProviderRegistry.factsFor(provider).accountNoun,
                            "principal" to profile.principal,
                            "session" to profile.session,
                        ),
                ),
            guidance = "stop here: the person connects from the card, and the result comes as their next message.",
        )
    }

    companion object {
        const val CARD_TYPE = "cloud_connect"
    }
}

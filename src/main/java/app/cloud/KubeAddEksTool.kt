/*
 * Offers an EKS kubeconfig command as a chat card and never runs it. execute requires cluster,
 * region and profile, checks cluster and region against AWS_NAME, and requires profile to match an
 * AWS profile from the session's discovery. It then builds the command text and returns it in a
 * widget with guidance telling the agent to stop. Any failed check throws a ToolException, most of
 * them with a hint, before a widget is produced.
 */
package app.cloud

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Shows a chat card that adds an EKS cluster to the kubeconfig with
 * `aws eks update-kubeconfig --name … --region … --profile …`. The profile
 * has to be one of the AWS profiles the session discovers on this machine.
 */
class KubeAddEksTool(private val session: CloudApi) : AgentTool {

    override val name = "show_kube_add_eks"

    override val title = "Proposing a cluster for the kubeconfig"

    override val description =
        "Put a card in the chat that adds an EKS cluster to the person's kubeconfig, signed in to " +
            "as an AWS profile (`aws eks update-kubeconfig --name … --region … --profile …`), when " +
            "they click it. Then the Kubernetes tab and kubectl both reach it. Use the profile of " +
            "the connection that reaches the cluster's account. You cannot run it yourself."

    override val schema = JsonObjectSchema.builder()
        .addStringProperty("cluster", "The EKS cluster's name, as cloud_inventory listed it.")
        .addStringProperty("region", "Its region: us-west-2.")
        .addStringProperty("profile", "The AWS profile to sign in as, as cloud_sign_ins named it.")
        .addStringProperty("why", "One sentence: why this cluster and this profile.")
        .required("cluster", "region", "profile", "why")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutcome {
        // Arguments are checked in this order, so a call missing several reports only the first
        // missing one.
        val cluster = args.stringArg("cluster") ?: throw ToolException("cluster is required.")
        val region = args.stringArg("region") ?: throw ToolException("region is required.")
        val profile = args.stringArg("profile") ?: throw ToolException("profile is required.")

        // The cluster and region are pasted into the command text, so only
        // letter-digit-hyphen-underscore names pass: "my cluster" fails on the space and "-x"
        // fails on the leading hyphen.
        if (!AWS_NAME.matches(cluster)) {
            throw ToolException(
                "`$cluster` is not an EKS cluster name.",
                hint = "use the cluster's name exactly as cloud_inventory listed it."
            )
        }
        if (!AWS_NAME.matches(region)) {
            throw ToolException(
                "`$region` is not an AWS region.",
                hint = "use a region code such as us-west-2."
            )
        }

        // discover() runs on every call. A profile counts only if its provider id is the AWS one
        // and its ref equals the argument exactly, so the profile needs no pattern check.
        val reachable = session.discover().profiles
            .any { it.provider == AwsProvider.DEFAULT_FACTS.id && it.ref == profile }
        if (!reachable) {
            throw ToolException(
                "There is no AWS profile `$profile` on this machine.",
                hint = "use a profile exactly as cloud_sign_ins named it."
            )
        }

        val command = "aws eks update-kubeconfig --name $cluster --region $region --profile $profile"

        // The text tells the agent what the person sees, and the widget id comes from the tool
        // context.
        return ToolOutcome(
            text = "The person now sees a card to run `$command`.",
            summary = command,
            widget = WidgetResponse(
                id = WidgetIds.forContext(context),
                type = "kube_add_eks",
                title = "Add $cluster to the kubeconfig",
                data = mapOf(
                    "cluster" to cluster,
                    "region" to region,
                    "profile" to profile,
                    "command" to command,
                    "why" to args.stringArg("why")
                )
            ),
            guidance = "stop here: the person adds it from the card, and says so in their next message."
        )
    }

    /**
     * matches tests the whole string: "us-west-2" passes, "us.west-2" does not.
     */
    private companion object {
        /** EKS cluster names and region codes: letters, digits, hyphens and underscores. */
        private val AWS_NAME = Regex("[A-Za-z0-9][A-Za-z0-9_-]*")
    }
}

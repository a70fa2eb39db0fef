/*
 * Lists the kubeconfig contexts that the kube service reports. When there are none, it returns a
 * hint naming the tools to use next. Otherwise it returns one bullet per context, adding a current
 * marker, EKS details and an AWS profile only where each is present.
 */
package app.cloud

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * What clusters the person's kubeconfig names. Empty when there isn't one.
 */
class KubeContextsTool(private val kubeService: KubeService) : AgentTool {
    override val name = "kube_contexts"
    override val title = "Reading the kubeconfig"
    override val description =
        "List the Kubernetes clusters the person's kubeconfig names: each context's cluster, how it signs in, and " +
            "for an EKS cluster its name, region, account and the AWS profile the app signs in to it as. Empty " +
            "when there is no kubeconfig."
    /**
     * An empty schema means the tool takes no arguments, and execute never reads input.
     */
    override val schema = JsonObjectSchema.builder().build()

    override suspend fun execute(input: JsonNode, ctx: ToolContext): ToolOutcome {
        val contexts = kubeService.listContexts()
        // The empty case points the model at cloud_inventory and show_kube_add_eks so it has a
        // next step.
        if (contexts.isEmpty()) {
            return ToolOutcome(
                "There is no kubeconfig, or it names no cluster. " +
                    "Find EKS clusters with cloud_inventory (service eks) and propose show_kube_add_eks.",
                summary = "no clusters"
            )
        }
        // With two contexts, the header reads "The kubeconfig names 2:" and the two bullets
        // follow, joined by newlines.
        val text = contexts.joinToString(separator = "\n", prefix = "The kubeconfig names ${contexts.size}:\n") { c ->
            val current = if (c.current) " (current)" else ""
            // This suffix appears only when eksCluster is non-null. Region and account are
            // interpolated as they are.
            val eks = c.eksCluster?.let { " · EKS $it in ${c.eksRegion}, account ${c.account}" } ?: ""
            val profile = c.suggestedProfile?.let { " · the app signs in as AWS profile $it" } ?: ""
            "- `${c.name}`$current: signs in with ${c.auth}$eks$profile"
        }
        return ToolOutcome(text, summary = "${contexts.size} clusters")
    }
}

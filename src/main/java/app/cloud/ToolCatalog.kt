package app.cloud

/**
 * Builds the tools that read the kubeconfig and the cloud API.
 */
object ToolCatalog {

    /**
     * Each call builds new tool instances that share the given cloudApi and kubeService.
     */
    fun createTools(cloudApi: CloudApi, kubeService: KubeService): List<AgentTool> {
        return listOf(
            KubeContextsTool(kubeService),
            KubeAddEksTool(cloudApi),
        )
    }
}

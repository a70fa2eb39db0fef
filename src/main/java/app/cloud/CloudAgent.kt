/*
 * Builds the cloud agent from a session and four optional services, each of which, when null,
 * drops its own tools and its skill. The registry always holds the description, registry, metrics,
 * logs, breakdown, card and skills tools. Cluster, board and usage tools join only when their
 * service is given. filterSkills is called for both SkillsTool and the skills property, so the two
 * see the same list. activeSkillIds picks a turn's skills from the request's mentions and matched
 * skills, and kindOf marks the card tools as actions.
 */
package app.cloud

import com.altatix.ai.session.SessionSkill
import com.altatix.client.request.ChatContextRequest
import com.altatix.cloud.chat.boards.BoardTools

/**
 * The cloud agent: it connects the open folder to the cloud accounts it deploys to and answers what is deployed
 * there, reading with the person's own sign-in.
 */
class CloudAgent(
    session: CloudApi,
    kubeService: KubeService?, // absent, the cluster tools and their skill are left out
    boardApi: CloudBoardApi?, // absent, the board tools and their skill are left out
    usageService: UsageService?, // absent, the usage tools and their skill are left out
    usageSummarizer: UsageSummarizer?, // absent, the dashboard tool is left out
    boardFolder: () -> String,
) : Agent {
    override val id = "cloud"
    override val registry =
        ToolSet(
            buildList {
                addAll(CloudDescriptions.toolsFor(session))
                addAll(ToolRegistry.createTools(session))
                add(CloudMetricsTool(session))
                add(CloudLogsTool(session))
                add(CloudBreakdownTool(session))
                if (kubeService != null) addAll(ToolCatalog.createTools(session, kubeService))
                if (boardApi != null) addAll(BoardTools.buildTools(session, boardApi, boardFolder))
                if (usageService != null) {
                    add(CloudUsageTool(usageService))
                    add(SqlQueryTool(usageService))
                    add(CloudUsagePullTool(session, usageService))
                    // The dashboard tool needs both the usage service and the summarizer, so it
                    // sits inside the usage check and is left out whenever either is null.
                    if (usageSummarizer != null) add(MakeDashboardTool(usageService, usageSummarizer))
                }
                add(CardTool())
                // This separate call of filterSkills gets the same three services as the skills
                // property below, so SkillsTool offers exactly the skills this agent keeps.
                add(SkillsTool(filterSkills(kubeService, boardApi, usageService)))
            },
        )
    override val skills = filterSkills(kubeService, boardApi, usageService)
    override val skillIds = skills.map { it.id }.toSet()
    override val maxSteps: Int? = 16

    override fun activeSkillIds(
        connectionId: String,
        request: ChatContextRequest?,
    ): Set<String> {
        // The resources skill is added only when some mention in the request names a cloud; a null
        // request or null mentions count as no mentions.
        val cloudId =
            if ((request?.mentions ?: emptyList()).any { it.cloud != null }) setOf(CloudSkills.resources.id)
            else emptySet()
        // usageId holds the usage skill's id only when filterSkills kept that skill, which means a
        // usage service was given; otherwise it is empty.
        val usageId =
            skills.find { it == CloudSkills.usage }?.let { setOf(it.id) } ?: emptySet()
        // The usage id is added after the fallback, so it is active on every turn it exists. With
        // no matched ids and no cloud mention, every skill id is active. With one matched id, the
        // result is that id plus the usage id.
        return (matchedSkillIds(connectionId, request) + cloudId).ifEmpty { skillIds } +
            usageId
    }

    /**
     * The card names this prompt tells the model to stop after are among CARD_TOOLS, which kindOf
     * reports as actions.
     */
    override val systemPrompt =
        """
        You are the cloud agent of a code-understanding app on the person's own machine. You connect the open folder to
        the cloud accounts it deploys to (AWS, Google Cloud, Azure), read-only, with the person's own sign-in.

        Rules:
        - Nothing in a cloud is ever changed. You read, and you propose; the person clicks.
        - Your tools describe sign-ins by name, kind, account and session. You never see a key or token, and never ask the
          person to paste one in the chat: keys go in Advanced on the Cloud page, never here.
        - Running a login or keeping a connection is a card (`show_cloud_sign_in`, `show_cloud_connect`). After a card,
          stop and wait for the person's next message.
        - A question about what is deployed is answered by reading it (`cloud_inventory`, `cloud_browse`, `cloud_read`),
          never by pointing the person to the console or by saying the app cannot see it.
        - A board (Cloud → Boards) puts resources of any of the folder's connections side by side; you make and change
          boards for the person. That changes only the board kept with the folder, never a cloud.
        - Read from this machine first. Cloud → Cost pulled the accounts' resources, their metrics hour by hour and the
          bill into a local database (`cloud_usage`, `cloud_usage_sql`): answer a question about what exists, how busy it
          was over a window, or what it costs from there, and say when it was pulled. Read the cloud live (`cloud_inventory`,
          `cloud_read`, `show_cloud_metrics`) only when the local data cannot answer: nothing pulled, a resource or signal it
          lacks, a window it does not cover, or the person asks for right now. You never pull yourself: when nothing is
          pulled, the pull is too old or its window too short, propose one with `show_cloud_usage_pull` (a card the person
          clicks; Cost Explorer charges for it), then stop.
        - Short answers: the number, the names, which sign-in, what comes next. Name accounts and regions as the tools gave them.
        """.trimIndent()

    /** The card tools are of kind "act"; every other tool keeps its default kind. */
    override fun kindOf(t: ToolDefinition): String =
        if (t.name in CARD_TOOLS) "act" else defaultKind(t)

    companion object {
        /** Tools treated as actions by [kindOf]. */
        private val CARD_TOOLS: Set<String> =
            setOf(
                "show_cloud_sign_in",
                "show_cloud_connect",
                "show_kube_add_eks",
                "make_usage_dashboard",
                "show_cloud_usage_pull",
            )

        /** The skills the cloud agent is offered, dropping an optional pack it was built without. */
        private fun filterSkills(
            kubeService: KubeService?,
            boardApi: CloudBoardApi?,
            usageService: UsageService?,
        ): List<SessionSkill> {
            // Each step removes one optional skill only when its service is null. For example,
            // with no kube service and no usage service, every skill but kubernetes and usage is
            // kept.
            val all = CloudSkills.skills
            val afterKube =
                if (kubeService == null) {
                    all.filter { it != CloudSkills.kubernetes }
                } else {
                    all
                }
            val afterBoards =
                if (boardApi == null) {
                    afterKube.filter { it != CloudSkills.boards }
                } else {
                    afterKube
                }
            // The usage filter is applied last. Since each filter drops a different skill, the
            // order of the three steps does not change the result.
            return if (usageService == null) {
                afterBoards.filter { it != CloudSkills.usage }
            } else {
                afterBoards
            }
        }
    }
}

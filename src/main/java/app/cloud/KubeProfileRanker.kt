package app.cloud

import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.client.response.kube.KubeProfileResponse

/**
 * Which profile can reach the cluster, and how sure are we. It is judged from what the profiles
 * already provide: the account it reaches, whether the kubeconfig's sign-in names it, the session
 * it holds, and words its name shares with the cluster's.
 */
object KubeProfileRanker {

    fun rank(
        profiles: List<CloudProfileResponse>,
        account: String?,
        clusterName: String?,
        pluginProfile: String?,
    ): List<KubeProfileResponse> {
        val clusterWords = nameWords(clusterName)
        // Profiles of other providers are dropped, not scored zero.
        return profiles.filter { it.provider == "aws" }
            .map { profile ->
                var score = 0
                val reasons = mutableListOf<String>()
                // Weights: account 10, kubeconfig sign-in 5, live session 3, shared name words 2,
                // for at most 20.
                if (account != null && profile.account == account) {
                    score += 10
                    reasons += "reaches account $account, the cluster's"
                }
                if (pluginProfile != null && profile.ref == pluginProfile) {
                    score += 5
                    reasons += "the kubeconfig's sign-in names it"
                }
                when (profile.session) {
                    "live" -> { score += 3; reasons += "signed in now" }
                    "expired" -> reasons += "its session has expired: sign in again"
                    else -> {}
                }
                // A shared name only counts alongside another signal.
                val shared = nameWords(profile.ref).intersect(clusterWords)
                // Checked after the other signals, so shared words alone never lift a profile
                // above zero.
                if (shared.isNotEmpty() && score > 0) {
                    score += 2
                    reasons += "${shared.joinToString()} in its name, like the cluster's"
                }
                KubeProfileResponse(
                    profile.ref,
                    profile.account,
                    profile.session,
                    profile.signIn,
                    score,
                    reasons,
                )
            }.sortedWith(TieBreakComparator(ScoreComparator()))
    }

    /**
     * Relies on the list being sorted. An account or sign-in match alone reaches 5, as does a live
     * session plus shared words; a live session alone does not.
     */
    fun findBestRef(profiles: List<KubeProfileResponse>): String? =
        profiles.firstOrNull { it.score >= 5 }?.ref

    /** Words too generic to tie a profile to a cluster. */
    private val ignoredWords = setOf("aws", "eks", "k8s", "kube", "cluster",
        "profile", "default", "sso", "role")

    /**
     * "prod-eks-us-east" gives {"prod", "us", "east"}; null gives an empty set.
     */
    private fun nameWords(text: String?): Set<String> =
        (text ?: "").lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 2 && it !in ignoredWords }.toSet()
}

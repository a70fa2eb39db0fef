/*
 * Scores each profile against the clues for its own provider and a map of selections, then sorts
 * by score descending, then provider, then label. Scoring runs a fixed series of checks, each
 * adding points and a reason string. The provider's facts from ProviderRegistry decide which
 * checks apply. A profile keeps its score only if it is signed in now or has a read-only role;
 * otherwise its match becomes zero. authedProfileRefs reads match, so it expects profiles already
 * passed through rank.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.client.response.cloud.CloudProfileResponse

/**
 * Orders discovered profiles by how strongly the clues point at them.
 */
object ProfileRanker {

  /** Role name fragments that mark a read-only principal. */
  private val readOnlyRoles = listOf("readonly", "read-only", "read_only", "reader", "viewer", "view")

  fun rank(
    profiles: List<CloudProfileResponse>,
    clues: List<CloudClueResponse>,
    selections: Map<String, String>,
  ): List<CloudProfileResponse> =
    profiles
      .map { scoreProfile(it, clues, selections) }
      .sortedWith(LabelComparator(ProviderComparator(MatchComparator())))

  /**
   * Refs of the first matched profile of each provider.
   */
  fun authedProfileRefs(profiles: List<CloudProfileResponse>): List<String> =
    profiles.filter { it.match > 0 }.groupBy { it.provider }.values.map { group -> group.first().ref }

  /**
   * For example, a live profile whose account a clue names and which its selections key picks
   * scores 3 + 2 + 1 = 6; the same profile with no live session and no read-only role ends with
   * match 0.
   */
  private fun scoreProfile(
    profile: CloudProfileResponse,
    clues: List<CloudClueResponse>,
    selections: Map<String, String>,
  ): CloudProfileResponse {
    val hits = clues.filter { clue -> clue.provider == profile.provider }
    val reasons = mutableListOf<String>()
    var score = 0

    fun because(points: Int, reason: String) {
      score += points
      reasons += reason
    }

    val facts = ProviderRegistry.factsFor(profile.provider)
    val hints = facts.ranking

    profile.account?.let { account ->
      hits.firstOrNull { clue -> clue.account == account }?.let { clue ->
        because(3, "reaches ${facts.accountNoun} $account that ${clue.file}:${clue.line} names")
      }
    }
    if (hints.namedByFolder) {
      hits.firstOrNull { clue -> clue.profile == profile.ref }
        ?.let { clue -> because(3, "${clue.file}:${clue.line} names this profile") }
    }
    hints.selectedBy?.let { key ->
      if (selections[key] == profile.ref) because(2, "$key selects it")
    }
    if (hints.regionCounts) {
      profile.region?.let { region ->
        hits
          .firstOrNull { clue -> clue.region == region }
          ?.let { _ -> because(1, "its region $region is the folder's") }
      }
    }
    if (profile.session == "live") because(1, "signed in now")
    val principal = profile.principal?.lowercase()
    if (principal != null && readOnlyRoles.any { role -> principal.contains(role) }) {
      because(1, "its role only reads")
    }

    // The score only counts when the profile is signed in or has a read-only role.
    val authed = reasons.any { reason -> reason.startsWith("signed in") || reason.startsWith("its role") }
    // The auth test matches reason prefixes, so rewording the signed-in or role reasons changes
    // which scores survive.
    return profile.copy(match = if (authed) score else 0, because = reasons)
  }
}

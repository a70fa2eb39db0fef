package com.altatix.cloud.provider

import app.cloud.CloudClueProvider
import app.cloud.SignalCatalog
import com.altatix.cloud.board.PanelRules
import com.altatix.cloud.setup.RankingHints

/**
 * One provider's board-facts: its names, its [ProviderTool], and the signals, ranking,
 * panel and clue settings the board uses for it.
 */
data class ProviderFacts(
    /** Provider identifier. */
    val id: String,
    /** Name shown for the provider. */
    val label: String,
    /** Noun for the provider's account. */
    val accountNoun: String,
    /** Noun for the level below an account, null when the provider has no second level. */
    val scopeNoun: String?,
    /** The provider's investigation tool. */
    val tool: ProviderTool,
    val signals: SignalCatalog = SignalCatalog.DEFAULTS,
    val ranking: RankingHints = RankingHints(),
    val panels: PanelRules = PanelRules(),
    /** Optional provider-specific clues. */
    val clues: CloudClueProvider? = null,
)

package com.altatix.cloud.setup

/**
 * How a provider's profiles are ranked against the folder's clues: whether a clue can name a
 * profile ([namedByFolder]), which environment variable selects one ([selectedBy]), and whether a
 * matching region counts ([regionCounts]).
 */
data class RankingHints(
    val namedByFolder: Boolean = false,
    val selectedBy: String? = null,
    val regionCounts: Boolean = false,
)

package com.altatix.cache

import java.time.Duration

/**
 * How much an in-memory cache holds: at most [maxEntries] entries and, when set, [maxWeight] in total weight; an
 * entry goes [expireAfterAccess] after its last read, or [maxAge] after it was loaded.
 */
data class MemoryPolicy(
    val maxEntries: Long,
    val maxWeight: Long? = null,
    val expireAfterAccess: Duration? = null,
    val maxAge: Duration? = null,
)

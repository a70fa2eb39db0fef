package com.altatix.cache

/** What one cache holds and how it did: entries, hits, loads and failed loads, where it lives, and a note. */
data class CacheReport(
    val name: String,
    val depth: String,
    val entries: Long,
    val hits: Long,
    val loads: Long,
    val failures: Long,
    val note: String,
)

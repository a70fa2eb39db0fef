package com.altatix.cloud.usage

/** A table or view of the pulled database that can be listed and browsed. */
data class UsageTableInfo(val name: String, val group: String, val about: String)

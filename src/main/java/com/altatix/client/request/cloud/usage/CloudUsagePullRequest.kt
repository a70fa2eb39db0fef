package com.altatix.client.request.cloud.usage

/** Pull [days] (7 to 90) of usage for one [connection], or for every connection of the folder when null. */
data class CloudUsagePullRequest(val days: Int = 30, val connection: String? = null)

package com.altatix.client.response.cloud.usage

/**
 * What Cloud → Cost holds for the open folder's connections: the database [file], the latest pull of each, the
 * bill with its notes, the findings, and whether a pull is running.
 */
data class CloudUsageResponse(
    val file: String,
    val pulls: List<CloudUsagePullResponse>,
    val bill: CloudBillResponse?,
    val billNotes: List<String>,
    val findings: List<CloudUsageFindingResponse>,
    val pulling: Boolean,
)

package com.altatix.cloud.provider.aws

import com.altatix.cloud.provider.Probe

/**
 * One catalog service: its access probe and the listings that make up its inventory, in order.
 */
data class AwsCatalogService(
    val probe: Probe,
    val listings: List<AwsListing>,
)

package com.altatix.cloud.usage

/** A resource's size and node count, with the price list question that prices one node, when it has one. */
data class Sizing(val size: String, val nodes: Int, val ask: PriceAsk?)

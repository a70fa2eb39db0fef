package com.altatix.cloud.usage

/** A resource the tagging API knows, by ARN, with its tags. */
data class TaggedResource(val arn: String, val region: String, val tags: Map<String, String>)

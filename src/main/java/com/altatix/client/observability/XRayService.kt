package com.altatix.client.observability

/** One node of the X-Ray service graph, with its requests and errors over the window. */
data class XRayService(
    val name: String,
    val type: String?,
    val requests: Long?,
    val errors: Long?,
)

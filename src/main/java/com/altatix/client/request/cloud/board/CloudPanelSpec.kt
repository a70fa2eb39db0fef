/*
 * Defines the kinds of panel a board can hold as a sealed interface with one data class per kind.
 * Jackson writes a "kind" property holding the name from JsonSubTypes and reads that name back to
 * choose the class. These names are therefore the stored form, and changing one makes saved panels
 * of that kind fail to read. The metrics, logs, breakdown and browse specs need a connection. A
 * kube spec names a kubeconfig context and a list, an observe spec names a capture or a service,
 * and a note carries only text.
 */
package com.altatix.client.request.cloud.board

import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** What a board panel reads; stored as JSON with its `kind`. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes(
    JsonSubTypes.Type(value = MetricsPanelSpec::class, name = "metrics"),
    JsonSubTypes.Type(value = LogsPanelSpec::class, name = "logs"),
    JsonSubTypes.Type(value = BreakdownPanelSpec::class, name = "breakdown"),
    JsonSubTypes.Type(value = BrowsePanelSpec::class, name = "browse"),
    JsonSubTypes.Type(value = KubePanelSpec::class, name = "kube"),
    JsonSubTypes.Type(value = ObservePanelSpec::class, name = "observe"),
    JsonSubTypes.Type(value = NotePanelSpec::class, name = "note"),
)
/**
 * Sealed, so every kind is declared here and a when over a spec can be exhaustive. A new kind
 * needs both a class and a JsonSubTypes entry, or Jackson has no name to write or read it by.
 */
sealed interface CloudPanelSpec

/** Named signals of resources, or one raw metric, through one connection. */
data class MetricsPanelSpec(
    val connection: String,
    val signals: List<String> = emptyList(),
    val resources: List<String> = emptyList(),
    val region: String? = null,
    val metric: String? = null,
    val namespace: String? = null,
    val stat: String? = null,
    val dimensions: Map<String, String> = emptyMap(),
) : CloudPanelSpec

/** Log lines of some log groups. */
data class LogsPanelSpec(
    val connection: String,
    val groups: List<String> = emptyList(),
    val text: String? = null,
    val query: String? = null,
    val region: String? = null,
) : CloudPanelSpec

/** Resources, logs or metrics split into parts. */
data class BreakdownPanelSpec(
    val connection: String,
    val of: String,
    val by: String? = null,
    val service: String? = null,
    val region: String? = null,
    val logs: CloudLogsRequest? = null,
    val metrics: CloudMetricsRequest? = null,
) : CloudPanelSpec

/** One resource opened as the browser shows it. */
data class BrowsePanelSpec(
    val connection: String,
    val service: String,
    val resource: String,
    val resourceKind: String? = null,
    val name: String? = null,
    val region: String? = null,
) : CloudPanelSpec

/** Kubernetes objects of a kubeconfig context. */
data class KubePanelSpec(
    val context: String,
    val list: String,
    val namespace: String? = null,
) : CloudPanelSpec

/** Traces of a capture or a service. */
data class ObservePanelSpec(
    val capture: String? = null,
    val service: String? = null,
) : CloudPanelSpec

/** Words on the board. */
data class NotePanelSpec(
    val text: String,
) : CloudPanelSpec

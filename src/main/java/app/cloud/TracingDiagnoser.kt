/*
 * Reports how far OpenTelemetry tracing is set up in one namespace, or across the cluster when no
 * namespace is given. It reads Deployments, StatefulSets and DaemonSets into one list and lists
 * the pods. It counts templates with an inject annotation, pods with an auto-instrumentation init
 * container and templates with `OTEL_` env vars, and it lists Instrumentation resources from every
 * namespace. If a workload kind or name is given, that workload is found in the same listing and
 * reported on its own, with its pods matched by namespace and selector labels.
 */
package app.cloud

import com.altatix.client.observability.KubeInstrumentation
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.observability.KubeWorkloadTracing
import io.fabric8.kubernetes.api.model.Container
import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.api.model.PodTemplateSpec
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.KubernetesClientException
import io.fabric8.kubernetes.client.dsl.base.ResourceDefinitionContext

/**
 * Reads a cluster's workloads, pods and OpenTelemetry Instrumentation resources to report how far
 * tracing is set up.
 */
internal object TracingDiagnoser {

  /**
   * Languages an Instrumentation resource can configure; one is reported when the resource's spec
   * has a key of that name.
   */
  private val languages = listOf("java", "nodejs", "python", "dotnet", "go", "apacheHttpd", "nginx")

  // Instrumentation is an OpenTelemetry Operator CRD.
  private val instrumentationContext =
    ResourceDefinitionContext.Builder()
      .withGroup("opentelemetry.io")
      .withVersion("v1alpha1")
      .withKind("Instrumentation")
      .withPlural("instrumentations")
      .withNamespaced(true)
      .build()

  /**
   * Diagnoses tracing in [namespace], or in all namespaces when it is blank. Naming a workload kind
   * or name also reports on that one workload, which then needs a namespace, a kind and a name.
   */
  fun diagnose(
    client: KubernetesClient,
    namespace: String?,
    workloadKind: String?,
    workloadName: String?,
  ): KubeTracingDiagnosis {
    // The kind is checked before the namespace, so a name given without a kind fails with the kind
    // message, because `toWorkloadKind(null)` is null.
    val focus =
      when {
        workloadKind == null && workloadName == null -> null
        toWorkloadKind(workloadKind) == null ->
          throw ApiStatusException(400, "Name a Deployment, StatefulSet or DaemonSet.")
        namespace.isNullOrBlank() || workloadName.isNullOrBlank() ->
          throw ApiStatusException(400, "Name the workload's namespace and name.")
        else -> Pair(toWorkloadKind(workloadKind)!!, workloadName)
      }

    // Both listings are fetched once and serve both the totals and the focus lookup. With a focus
    // the namespace is non-blank, so the lookup stays within that namespace.
    val workloads = listWorkloads(client, namespace)
    val pods = podsOf(client, namespace)

    // Lookup compares the normalised kind and the exact, case-sensitive name; no match gives a
    // 404.
    val focussed =
      focus?.let { (kind, name) ->
        val workload =
          workloads.firstOrNull { it.kind == kind && it.name == name }
            ?: throw ApiStatusException(404, "There is no $kind $name in $namespace.")
        // `isInstrumented` holds when at least one pod in the workload's namespace carries all of
        // the workload's match labels and has the auto-instrumentation init container.
        KubeWorkloadTracing(
          namespace = workload.namespace,
          kind = workload.kind,
          name = workload.name,
          injectsTraces = hasInjectAnnotation(workload.template),
          isInstrumented = pods.any { it.metadata?.namespace == workload.namespace && matchesSelector(workload, it) && hasAutoInstrumentationInitContainer(it) },
          exportsToTraces = hasOtelEnvVar(workload.template),
          language = detectLanguage(workload.template),
        )
      }

    // Instrumentations are always listed in all namespaces, whatever `namespace` is.
    // `podInstrumented` counts every listed pod, including pods that belong to none of the listed
    // workloads.
    return KubeTracingDiagnosis(
      tracingAvailable = listInstrumentations(client),
      workloadTotal = workloads.size,
      workloadInjecting = workloads.count { hasInjectAnnotation(it.template) },
      podInstrumented = pods.count { hasAutoInstrumentationInitContainer(it) },
      workloadExporting = workloads.count { hasOtelEnvVar(it.template) },
      focus = focussed,
    )
  }

  /**
   * `matchLabels` is empty when the selector has no match labels; match expressions are not read.
   */
  private class Workload(
    val kind: String,
    val namespace: String,
    val name: String,
    val template: PodTemplateSpec?,
    val matchLabels: Map<String, String>,
  )

  /**
   * Lowercases the kind and drops one trailing "s", so "DaemonSets" becomes "daemonset", which
   * maps to "DaemonSet".
   */
  private fun toWorkloadKind(kind: String?): String? =
    when (kind?.lowercase()?.removeSuffix("s")) {
      "deployment" -> "Deployment"
      "statefulset" -> "StatefulSet"
      "daemonset" -> "DaemonSet"
      else -> null
    }

  /**
   * Returns Deployments, then StatefulSets, then DaemonSets, each as listed by the API.
   */
  private fun listWorkloads(client: KubernetesClient, namespace: String?): List<Workload> {
    val apps = client.apps()
    val anyNamespace = namespace.isNullOrBlank()
    val deployments =
      (if (anyNamespace) apps.deployments().inAnyNamespace().list() else apps.deployments().inNamespace(namespace).list())
        .items
        .map { Workload("Deployment", it.metadata.namespace, it.metadata.name, it.spec?.template, it.spec?.selector?.matchLabels ?: emptyMap()) }
    val statefulSets =
      (if (anyNamespace) apps.statefulSets().inAnyNamespace().list() else apps.statefulSets().inNamespace(namespace).list())
        .items
        .map { Workload("StatefulSet", it.metadata.namespace, it.metadata.name, it.spec?.template, it.spec?.selector?.matchLabels ?: emptyMap()) }
    val daemonSets =
      (if (anyNamespace) apps.daemonSets().inAnyNamespace().list() else apps.daemonSets().inNamespace(namespace).list())
        .items
        .map { Workload("DaemonSet", it.metadata.namespace, it.metadata.name, it.spec?.template, it.spec?.selector?.matchLabels ?: emptyMap()) }
    return deployments + statefulSets + daemonSets
  }

  private fun podsOf(client: KubernetesClient, namespace: String?) = if (namespace.isNullOrBlank()) client.pods().inAnyNamespace().list().items else client.pods().inNamespace(namespace).list().items

  private fun listInstrumentations(client: KubernetesClient): List<KubeInstrumentation> {
    val list =
      try {
        client.genericKubernetesResources(instrumentationContext).inAnyNamespace().list().items
      } catch (e: KubernetesClientException) {
        // A 404 means the CRD is absent and a 403 means it may not be read. Any other client error
        // propagates to the caller.
        if (e.code != 404 && e.code != 403) throw e
        // The CRD isn't installed or may not be read, so no instrumentation is reported.
        return emptyList()
      }
    return list
      .map { resource ->
        @Suppress("UNCHECKED_CAST")
        val spec = resource.additionalProperties["spec"] as? Map<String, Any?> ?: emptyMap()
        @Suppress("UNCHECKED_CAST")
        val endpoint = (spec["exporter"] as? Map<String, Any?>)?.get("endpoint") as? String
        KubeInstrumentation(
          namespace = resource.metadata.namespace,
          name = resource.metadata.name,
          exporterEndpoint = endpoint,
          languages = languages.filter { spec.containsKey(it) },
        )
      }
      .sortedWith(compareBy({ it.namespace }, { it.name }))
  }

  private fun hasInjectAnnotation(template: PodTemplateSpec?): Boolean {
    val annotations = template?.metadata?.annotations ?: emptyMap()
    // Any annotation with the inject prefix counts unless its value is "false". For example,
    // "inject-java: my-instr" counts, but "inject-python: ' False '" does not.
    return annotations.any { it.key.startsWith("instrumentation.opentelemetry.io/inject-") && it.value.trim().lowercase() != "false" }
  }

  private fun containersOf(template: PodTemplateSpec?): List<Container> {
    val spec = template?.spec ?: return emptyList()
    // Init containers are included, so an `OTEL_` variable set only on an init container also
    // counts as exporting.
    return (spec.containers.orEmpty() + spec.initContainers.orEmpty())
  }

  private fun hasOtelEnvVar(template: PodTemplateSpec?) = containersOf(template).any { it.env.orEmpty().any { env -> env.name?.startsWith("OTEL_") == true } }

  /**
   * This checks the running pod's spec, not the workload template, for an init container whose
   * name has the prefix.
   */
  private fun hasAutoInstrumentationInitContainer(pod: Pod) = pod.spec?.initContainers.orEmpty().any { it.name?.startsWith("opentelemetry-auto-instrumentation") == true }

  /**
   * An empty label set never matches, so a workload without match labels is never linked to any
   * pod.
   */
  private fun matchesSelector(workload: Workload, pod: Pod) = workload.matchLabels.isNotEmpty() && workload.matchLabels.all { pod.metadata?.labels?.get(it.key) == it.value }

  /**
   * Guesses a workload's language from its containers' Java option env vars and image names.
   * `null` means nothing matched.
   */
  private fun detectLanguage(template: PodTemplateSpec?): String? {
    // Only main containers are examined here, not init containers.
    val containers = template?.spec?.containers.orEmpty()
    val javaFlags = setOf("JAVA_TOOL_OPTIONS", "JAVA_OPTS")
    // A Java options variable wins over any image-based guess.
    if (containers.any { container -> container.env.orEmpty().any { it.name in javaFlags } }) return "java"

    // Images are lowercased and cut after the last slash, while the tag is kept. For example,
    // "repo/team/Python:3.12" becomes "python:3.12".
    val images =
      containers.mapNotNull { container ->
        container.image?.lowercase()?.substringAfterLast('/')
      }
    return when {
      // Branches are tried in order and the first match wins. An image named "node-jre" is
      // therefore reported as java, not nodejs.
      images.any { image -> listOf("java", "jdk", "jre", "temurin", "corretto").any { image.contains(it) } } -> "java"
      images.any { it.contains("dotnet") || it.contains("aspnet") } -> "dotnet"
      images.any { it.contains("python") } -> "python"
      images.any { it.contains("node") } -> "nodejs"
      images.any { it.contains("golang") } -> "go"
      else -> null
    }
  }
}

/*
 * Reads one Kubernetes object through the fabric8 generic-resource client and turns it into a
 * KubeDescribeResponse. describe drives the flow: it fetches the resource and flattens it with
 * toResourceMap. It then uses ManifestReader to split out metadata, spec and status. From those it
 * builds conditions, the owner, containers via buildContainers, events via listEvents and the pods
 * its selector matches. The manifest passes through convert, where maskSecrets runs before
 * SecretRedactor. The object keeps no state between calls, and toResourceMap and convert are also
 * public.
 */
package app.cloud

import com.altatix.client.response.kube.KubeConditionResponse
import com.altatix.client.response.kube.KubeContainerResponse
import com.altatix.client.response.kube.KubeDescribeResponse
import com.altatix.client.response.kube.KubeObjectResponse
import com.altatix.cloud.kube.KubeKind
import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.api.model.ObjectMeta
import io.fabric8.kubernetes.client.KubernetesClient
import java.net.HttpURLConnection

// Builds the describe view of one resource: its summary, conditions, containers, the events
// that involve it, the pods its selector matches, and a manifest with secret material masked.
object ResourceDescriber {

    /**
     * Reads the resource and everything the describe view shows about it; fails with a 404
     * when the resource does not exist.
     */
    fun describe(
        client: KubernetesClient,
        cluster: String,
        kind: KubeKind,
        name: String,
        namespace: String?,
        fetchedAtEpochMillis: Long,
    ): KubeDescribeResponse {
        // The generic client addresses the type only by apiVersion and kind, so any KubeKind can
        // be read without a typed model class.
        val resources = client.genericKubernetesResources(kind.apiVersion, kind.kind)
        // A namespaced kind falls back to the "default" namespace when none is given, and a
        // cluster-scoped kind ignores namespace. A null from get() becomes a 404 with a message
        // such as "There is no Deployment web in prod.".
        val resource =
            (if (kind.namespaced) resources.inNamespace(namespace ?: "default").withName(name) else resources.withName(name))
                .get()
                ?: throw ApiStatusException(
                    HttpURLConnection.HTTP_NOT_FOUND,
                    "There is no ${kind.kind} $name${namespace?.let { " in $it" } ?: ""}.",
                )

        // Metadata comes from metadataMap, while spec, status and every other top-level field
        // arrive through additionalProperties; that is why the three lookups below read them as
        // plain maps.
        val resourceMap = toResourceMap(resource)
        val metadata = ManifestReader.asMap(resourceMap["metadata"])
        val spec = ManifestReader.asMap(resourceMap["spec"])
        val status = ManifestReader.asMap(resourceMap["status"])
        val summary = ManifestReader.toObjectResponse(kind, resourceMap)

        // A condition's type and status become "" when absent. Its time is lastTransitionTime, or
        // lastHeartbeatTime when that is missing.
        val conditions = ManifestReader.asList(status["conditions"])
            .map(ManifestReader::asMap)
            .map {
                KubeConditionResponse(
                    type = ManifestReader.asString(it["type"]).orEmpty(),
                    status = ManifestReader.asString(it["status"]).orEmpty(),
                    reason = ManifestReader.asString(it["reason"]),
                    message = ManifestReader.asString(it["message"]),
                    lastTransitionTime = ManifestReader.asString(it["lastTransitionTime"])
                        ?: ManifestReader.asString(it["lastHeartbeatTime"]),
                )
            }

        // Events are matched by involvedObject name and kind, so an event about a same-named
        // object of another kind is left out.
        val involvedObjectEvents = listEvents(client, kind, name, namespace)

        // Pods matched by the object's selector; a Pod itself lists none.
        val selector = summary.selector
        // Pods come from the resource's namespace, or "default" when namespace is null, and must
        // carry every selector label; the result is sorted by name.
        val pods = if (selector.isNotEmpty() && kind.kind != "Pod") {
            client.genericKubernetesResources("v1", "Pod")
                .inNamespace(namespace ?: "default")
                .withLabels(selector)
                .list()
                .items
                .map { ManifestReader.toObjectResponse(KubeKinds.findKind("pods")!!, toResourceMap(it)) }
                .sortedWith(NameComparator())
        } else {
            emptyList()
        }

        // The whole map, metadata included, is what gets masked and rendered as the manifest.
        val raw = resourceMap

        // Only the first owner reference is shown, as kind/name, e.g. "ReplicaSet/web-7d9f".
        return KubeDescribeResponse(
            cluster = cluster,
            summary = summary,
            labels = ManifestReader.asMapOrNull(metadata["labels"]),
            owner = ManifestReader.asList(metadata["ownerReferences"])
                .map(ManifestReader::asMap)
                .firstOrNull()
                ?.let { "${it["kind"]}/${it["name"]}" },
            conditions = conditions,
            containers = buildContainers(kind, spec, status),
            events = involvedObjectEvents,
            pods = pods,
            manifest = YamlWriter.toYaml(convert(raw)),
            fetchedAtEpochMillis = fetchedAtEpochMillis,
        )
    }

    /**
     * Events whose involved object has the given name and kind, newest first.
     */
    private fun listEvents(
        client: KubernetesClient,
        kind: KubeKind,
        name: String,
        namespace: String?,
    ): List<KubeObjectResponse> {
        val events = client.genericKubernetesResources("v1", "Event")
        // For a cluster-scoped kind the search spans every namespace; for a namespaced kind it
        // covers only the resource's namespace, or "default".
        val scoped = if (kind.namespaced) events.inNamespace(namespace ?: "default") else events.inAnyNamespace()
        return scoped
            .withField("involvedObject.name", name)
            .withField("involvedObject.kind", kind.kind)
            .list()
            .items
            .map { ManifestReader.toObjectResponse(KubeKinds.findKind("events")!!, toResourceMap(it)) }
            .sortedWith(CreatedAtComparator())
    }

    /**
     * Container specs are paired with their statuses by name; a kind without a pod template yields
     * an empty podSpec and so no containers.
     */
    private fun buildContainers(
        kind: KubeKind,
        spec: Map<String, Any?>,
        status: Map<String, Any?>,
    ): List<KubeContainerResponse> {
        // A controller keeps its pod template under spec.template; a CronJob under spec.jobTemplate.spec.template.
        val podSpec = if (kind.kind == "Pod") spec else {
            // When spec.template.spec is empty, the CronJob path is tried next.
            ManifestReader.asMap(ManifestReader.asMap(spec["template"])["spec"])
                .ifEmpty { ManifestReader.asMap(ManifestReader.asMap(ManifestReader.asMap(ManifestReader.asMap(spec["jobTemplate"])["spec"])["template"])["spec"]) }
        }
        // Regular and init statuses share one map keyed by name; if two statuses had the same
        // name, associateBy would keep the later one, which is the init container's.
        val statuses = (ManifestReader.asList(status["containerStatuses"])
                + ManifestReader.asList(status["initContainerStatuses"]))
            .map(ManifestReader::asMap).associateBy { ManifestReader.asString(it["name"]) }
        val initContainers = ManifestReader.asList(podSpec["initContainers"]).map(ManifestReader::asMap)
            .map { buildContainer(statuses, it, initContainer = true) }
        val containers = ManifestReader.asList(podSpec["containers"]).map(ManifestReader::asMap)
            .map { buildContainer(statuses, it, initContainer = false) }
        // Init containers are listed first, in the order in which they run.
        return initContainers + containers
    }

    /**
     * The resource as a plain map: apiVersion, kind, the selected metadata, then every
     * other top-level field.
     */
    fun toResourceMap(resource: GenericKubernetesResource): Map<String, Any?> = buildMap {
        // buildMap keeps insertion order, so the map iterates apiVersion, kind and metadata before
        // the remaining fields.
        put("apiVersion", resource.apiVersion)
        put("kind", resource.kind)
        put("metadata", metadataMap(resource.metadata))
        // putAll comes last, so any of its entries whose key is already set replaces the value set
        // above.
        putAll(resource.additionalProperties)
    }

    /**
     * The metadata fields shown, in a fixed order, leaving out absent values and empty
     * labels, annotations and owner references.
     */
    private fun metadataMap(meta: ObjectMeta?): Map<String, Any?> {
        // Null metadata still yields a map, so the metadata key is always present in the resource
        // map.
        if (meta == null) return emptyMap()
        // linkedMapOf fixes the key order; filterValues then drops nulls, including empty
        // collections that takeIf turned into null.
        return linkedMapOf<String, Any?>(
            "name" to meta.name,
            "namespace" to meta.namespace,
            "uid" to meta.uid,
            "resourceVersion" to meta.resourceVersion,
            "generation" to meta.generation,
            "creationTimestamp" to meta.creationTimestamp,
            "deletionTimestamp" to meta.deletionTimestamp,
            "labels" to meta.labels?.takeIf { it.isNotEmpty() },
            "annotations" to meta.annotations?.takeIf { it.isNotEmpty() },
            "ownerReferences" to meta.ownerReferences?.takeIf { it.isNotEmpty() }?.map {
                // Only these four owner-reference fields are kept; the others, such as uid, are
                // left out.
                mapOf("apiVersion" to it.apiVersion, "kind" to it.kind, "name" to it.name, "controller" to it.controller)
            },
        )
            .filterValues { it != null }
    }

    /**
     * The resource with its secret material masked, then passed through the redactor.
     */
    fun convert(map: Map<String, Any?>): Any? {
        // The kind is read once and handed down, so maps nested at any depth know whether they
        // belong to a Secret.
        val kind = ManifestReader.asString(map["kind"])
        return SecretRedactor.redactValue(maskSecrets(kind, map, parentKey = null), ArrayList())
    }

    /**
     * A container's runtime picture: its current state, readiness and restarts, its last
     * termination, its requests and limits, its ports and how many env entries it has.
     */
    private fun buildContainer(
        statuses: Map<String?, Map<String, Any?>>,
        spec: Map<String, Any?>,
        initContainer: Boolean
    ): KubeContainerResponse {
        // The status is looked up by container name; a container with no status gets an empty map,
        // so its state, readiness and restarts come out null.
        val name = ManifestReader.asString(spec["name"]).orEmpty()
        val status = statuses[name].orEmpty()
        // A container state holds one key, such as running, waiting or terminated; that key names
        // the state, and its value supplies reason, message and startedAt.
        val state = ManifestReader.asMap(status["state"]).entries.firstOrNull()
        val stateName = state?.key
        val stateFields = state?.let { ManifestReader.asMap(it.value) }.orEmpty()
        val lastTerminated = ManifestReader.asMap(ManifestReader.asMap(status["lastState"])["terminated"])
        val resources = ManifestReader.asMap(spec["resources"])
        // Ports render as containerPort/protocol plus the name in parentheses, e.g. "8080/TCP
        // (http)", with TCP used when no protocol is set. envCount adds env and envFrom entries,
        // so one envFrom importing a whole ConfigMap counts as one.
        return KubeContainerResponse(
            name = name,
            image = ManifestReader.asString(spec["image"]),
            initContainer = initContainer,
            state = stateName,
            ready = status["ready"] as? Boolean,
            restarts = (status["restartCount"] as? Number)?.toInt(),
            reason = ManifestReader.asString(stateFields["reason"]),
            message = ManifestReader.asString(stateFields["message"]),
            startedAt = ManifestReader.asString(stateFields["startedAt"]),
            lastTerminationReason = ManifestReader.asString(lastTerminated["reason"]),
            lastExitCode = (lastTerminated["exitCode"] as? Number)?.toInt(),
            lastFinishedAt = ManifestReader.asString(lastTerminated["finishedAt"]),
            requests = ManifestReader.asMapOrNull(resources["requests"]),
            limits = ManifestReader.asMapOrNull(resources["limits"]),
            ports = ManifestReader.asList(spec["ports"]).map(ManifestReader::asMap).map {
                "${it["containerPort"]}/${it["protocol"] ?: "TCP"}${ManifestReader.asString(it["name"])?.let { n -> " ($n)" }.orEmpty()}"
            },
            envCount = ManifestReader.asList(spec["env"]).size + ManifestReader.asList(spec["envFrom"]).size,
        )
    }

    /**
     * Mask secret material, keep its shape: a Secret's data and stringData values are
     * hidden, a plain env value is hidden, the last-applied-configuration annotation is
     * replaced by a note, and managedFields is dropped.
     */
    private fun maskSecrets(kind: String?, value: Any?, parentKey: String?): Any? = when (value) {
        is Map<*, *> -> value.entries.mapNotNull { (k, v) ->
            val key = k.toString()
            // The checks run in this order. managedFields maps to null and mapNotNull drops it,
            // and the last-applied annotation is replaced wherever it appears.
            when {
                key == "managedFields" -> null
                key == "kubectl.kubernetes.io/last-applied-configuration" -> key to "‹hidden: a copy of the whole manifest›"
                // parentKey stays null at every depth outside env, so a data or stringData map
                // anywhere in a Secret is masked. It keeps its keys and hides their values, e.g.
                // {password: abc} becomes {password: ‹hidden›}. A data value that is not a map
                // becomes null.
                kind == "Secret" && (key == "data" || key == "stringData") && parentKey == null ->
                    key to (v as? Map<*, *>)?.keys?.associate { wireName -> wireName.toString() to "‹hidden›" }

                // Once inside env, parentKey stays "env" at every depth, so any key named value is
                // hidden. For example {name: DB, value: s3cret} keeps its name, and a valueFrom
                // reference, which has no value key, is kept whole.
                parentKey == "env" && key == "value" -> key to "‹hidden›"
                else -> key to maskSecrets(
                    kind,
                    v,
                    parentKey = if (key == "env" || parentKey == "env") "env" else null
                )
            }
        }.toMap()

        is List<*> -> value.map { maskSecrets(kind, it, parentKey) }
        else -> value
    }
}

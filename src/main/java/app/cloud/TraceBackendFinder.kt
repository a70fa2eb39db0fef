package app.cloud

import com.altatix.client.observability.KubeTraceBackend
import io.fabric8.kubernetes.api.model.Service
import io.fabric8.kubernetes.api.model.ServicePort

/**
 * Pure mapping from a list of Kubernetes `Service`s to the Jaeger / Tempo
 * query endpoints discovered among them.
 *
 * Detection is purely by service identity: Jaeger by its query port / a
 * "jaeger" name, Tempo by the query-frontend's port / naming. Only TCP ports
 * with a port number are considered.
 */
object TraceBackendFinder {

    /** Jaeger's query HTTP port. */
    private const val JAEGER_QUERY_PORT = 16686

    /** Tempo's HTTP query port. */
    private const val TEMPO_QUERY_PORT = 3200

    /**
     * Maps `services` to discovered trace backends, deduplicated and sorted by
     * (kind, namespace, service).
     */
    fun toTraceBackends(services: List<Service>): List<KubeTraceBackend> = services
        .mapNotNull { s ->
            val namespace = s.metadata?.namespace ?: return@mapNotNull null
            // A service without a namespace or name can't be addressed, so it is dropped.
            val name = s.metadata?.name ?: return@mapNotNull null
            // A missing protocol counts as TCP. Ports with no number are removed here, which is
            // what lets the finders' results be unwrapped with !! below.
            val ports = s.spec?.ports.orEmpty().filter { it.port != null && (it.protocol ?: "TCP") == "TCP" }
            // Name matching is case-insensitive, but the reported service keeps its original
            // spelling.
            val lowerName = name.lowercase()
            // Jaeger is tested first, so a service that also fits the Tempo rules is reported only
            // as jaeger.
            when {
                // Jaeger query (HTTP).
                findJaegerPort(lowerName, ports) != null -> KubeTraceBackend(
                    kind = "jaeger",
                    namespace = namespace,
                    service = name,
                    port = findJaegerPort(lowerName, ports)!!,
                )
                // Tempo query-frontend (HTTP).
                findTempoPort(lowerName, ports) != null -> KubeTraceBackend(
                    kind = "tempo",
                    namespace = namespace,
                    service = name,
                    port = findTempoPort(lowerName, ports)!!,
                )
                else -> null
            }
        }
        .distinct()
        .sortedWith(compareBy({ it.kind }, { it.namespace }, { it.service }))

    /** The Jaeger query HTTP port for a service, or null if it isn't one. */
    private fun findJaegerPort(lowerName: String, ports: List<ServicePort>): Int? {
        // Canonical query port first.
        ports.firstOrNull { it.port == JAEGER_QUERY_PORT }?.port?.let { return it }
        // Otherwise, a jaeger-named service's port whose name mentions "query"
        // but not "grpc".
        if ("jaeger" in lowerName) {
            // An unnamed port counts as an empty name and never matches; "http-query" matches,
            // "grpc-query" does not.
            ports.firstOrNull { (it.name ?: "").lowercase().let { n -> "query" in n && "grpc" !in n } }?.port?.let { return it }
        }
        return null
    }

    /** The Tempo query HTTP port for a service, or null if it isn't one. */
    private fun findTempoPort(lowerName: String, ports: List<ServicePort>): Int? {
        // Canonical HTTP query port first.
        ports.firstOrNull { it.port == TEMPO_QUERY_PORT }?.port?.let { return it }
        // Otherwise, a tempo query-frontend service: its first "http…" port
        // that isn't a gRPC one.
        val tempoNamed = lowerName == "tempo" || lowerName.endsWith("tempo-query-frontend") ||
            (lowerName.startsWith("tempo") && lowerName.endsWith("query-frontend"))
        // E.g. "tempo", "x-tempo-query-frontend" and "tempo-distributed-query-frontend" qualify;
        // port "http" matches, "http-grpc" does not.
        return if (tempoNamed) {
            ports.firstOrNull { (it.name ?: "").lowercase().let { n -> n.startsWith("http") && "grpc" !in n } }?.port
        } else {
            null
        }
    }
}

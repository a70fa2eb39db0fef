package com.altatix.cloud.kube

import app.cloud.ApiStatusException
import app.cloud.CommandExecutor
import app.cloud.KubeConfigReader
import app.cloud.KubeKinds
import app.cloud.KubeService
import app.cloud.LogAnalyzer
import app.cloud.ManifestReader
import app.cloud.PortForward
import app.cloud.ProviderRegistry
import app.cloud.ResourceDescriber
import app.cloud.SecretRedactor
import app.cloud.TimestampParser
import app.cloud.ToolLocator
import app.cloud.TraceBackendFinder
import app.cloud.TracingDiagnoser
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.kube.KubeAddEksRequest
import com.altatix.client.request.kube.KubeDescribeRequest
import com.altatix.client.request.kube.KubeLogsRequest
import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.client.response.kube.KubeDescribeResponse
import com.altatix.client.response.kube.KubeListResponse
import com.altatix.client.response.kube.KubeObjectResponse
import com.altatix.cloud.CloudEnvironment
import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.api.model.GenericKubernetesResourceList
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.KubernetesClientBuilder
import io.fabric8.kubernetes.client.KubernetesClientException
import io.fabric8.kubernetes.client.KubernetesClientTimeoutException
import io.fabric8.kubernetes.client.LocalPortForward
import io.fabric8.kubernetes.client.dsl.AnyNamespaceOperation
import io.fabric8.kubernetes.client.dsl.LogWatch
import io.fabric8.kubernetes.client.dsl.Resource
import io.fabric8.kubernetes.client.informers.SharedIndexInformer
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Kubernetes access through fabric8 clients, one cached client per context and profile.
 */
public class DefaultKubeManager(
    private val configs: KubeConfigReader,
    /** Runs the command that adds a cluster. Without it, adding a cluster is refused. */
    private val commands: CommandExecutor? = null,
    internal val now: () -> Long = System::currentTimeMillis,
) : AutoCloseable, KubeService {
    public constructor(environment: CloudEnvironment) : this(
        configs = KubeConfigReader(environment),
        commands = CommandExecutor(ToolLocator(environment)),
    )

    /** Cached clients, keyed by context and profile. */
    private val clients = ConcurrentHashMap<String, KubernetesClient>()

    /** Open port-forwards; closing the clients does not close them, so [close] does. */
    private val forwards = ConcurrentHashMap.newKeySet<PortForward>()

    /**
     * An open port-forward. [localPort] is read when the handle is created; [isOpen] reflects the
     * live tunnel and [close] releases it.
     */
    class PortForwardHandle(private val forward: LocalPortForward) : PortForward {
        private val localPort: Int = forward.localPort
        override fun getLocalPort(): Int = localPort
        override fun isOpen(): Boolean = forward.isAlive && !forward.errorOccurred()

        override fun close() = forward.close()
    }

    override suspend fun listContexts(): List<KubeContextResponse> =
        runInterruptible(Dispatchers.IO) { configs.listContexts() }

    override fun streamResources(
        context: String,
        kind: String,
        namespace: String?,
        profile: String?,
    ): Flow<KubeListResponse> =
        callbackFlow<KubeListResponse> {
            // Raised when the flow is collected, not when it is built.
            produce(kind, context, profile, namespace)
        }.flowOn(Dispatchers.IO)

    /**
     * Lists the resources of a kind, sends them, then watches them with an informer until the
     * channel is closed. A failure to connect or list is sent as a refusal instead.
     */
    private suspend fun ProducerScope<KubeListResponse>.produce(
        kindId: String,
        context: String,
        profile: String?,
        namespace: String?,
    ) {
        // An unknown kind is thrown as a 400 before any connection is tried, so it is never sent
        // as a refusal.
        val kind = KubeKinds.findKind(kindId)
            ?: throw ApiStatusException(
                400,
                "There is no kind $kindId here: ${KubeKinds.getKinds().joinToString { it.id }}.",
            )
        val client: KubernetesClient
        val items: List<GenericKubernetesResource>
        try {
            client = clientFor(context, profile)
            // runInterruptible lets cancelling the collector interrupt the blocking list call.
            items = runInterruptible(Dispatchers.IO) {
                genericOperation(client, kind, namespace).list().items
            }
        } catch (e: Exception) {
            val refusal = runInterruptible(Dispatchers.IO) {
                refusalFor(e, context, profile)
            }
            send(
                KubeListResponse(
                    namespace = namespace,
                    kind = kind.id,
                    error = refusal.message,
                    reason = refusal.status,
                    identity = refusal.identity,
                    timestamp = now(),
                ),
            )
            // Keeps the stream open after the refusal until the consumer closes it, so the refusal
            // is the only message.
            awaitClose { }
            return
        }

        val transform = { list: List<GenericKubernetesResource> ->
            list
                .map { item -> ManifestReader.toObjectResponse(kind, ResourceDescriber.toResourceMap(item)) }
                .sortedWith(sortOrder(kind))
        }
        // The catch branch always returns, so items is assigned here.
        var current = transform(items)
        send(
            KubeListResponse(
                namespace = namespace,
                kind = kind.id,
                items = current,
                timestamp = now(),
            ),
        )

        // CONFLATED collapses a burst of informer events into one pending signal. Nothing is lost
        // because each pass reads the whole store.
        val channel = Channel<Unit>(Channel.CONFLATED)
        val informer: SharedIndexInformer<GenericKubernetesResource> =
            genericOperation(client, kind, namespace).runnableInformer(0L)
        informer.addEventHandler(ChannelEventHandler(channel))
        informer.start()
        // Each informer signal re-reads the cache and sends the new item list.
        val job: Job = launch {
            for (ignored in channel) {
                // Each message is a full sorted snapshot from the cache, not a single event; one equal
                // to the last sent (as the informer's first adds give) is not sent again.
                val next = transform(informer.store.list())
                if (next == current) continue
                current = next
                send(
                    KubeListResponse(
                        namespace = namespace,
                        kind = kind.id,
                        items = current,
                        timestamp = now(),
                    ),
                )
            }
        }
        awaitClose {
            // Stops the sender loop before the informer it reads from is closed.
            job.cancel()
            informer.close()
        }
    }

    /**
     * The operation that turns a kind and its namespace into a list call. A namespaced kind
     * reads every namespace when none or a blank one is given, and one namespace otherwise.
     * A cluster scoped kind ignores the namespace.
     */
    private fun genericOperation(
        client: KubernetesClient,
        kind: KubeKind,
        namespace: String?,
    ): AnyNamespaceOperation<GenericKubernetesResource, GenericKubernetesResourceList, Resource<GenericKubernetesResource>> {
        val operation =
            client.genericKubernetesResources(kind.apiVersion, kind.kind)
        return when {
            !kind.namespaced -> operation
            namespace.isNullOrBlank() -> operation.inAnyNamespace()
            else -> operation.inNamespace(namespace)
        }
    }

    override suspend fun describeResource(request: KubeDescribeRequest): KubeDescribeResponse {
        val kind =
            KubeKinds.findKind(request.kind)
                ?: throw ApiStatusException(400, "There is no kind ${request.kind} here.")
        return withClient(request.context, request.profile) {
            ResourceDescriber.describe(
                it,
                request.context,
                kind,
                request.name,
                request.namespace,
                now(),
            )
        }
    }

    override suspend fun addEksCluster(request: KubeAddEksRequest): List<KubeContextResponse> {
        val eks =
            configs.providerByKind("eks") ?: throw ApiStatusException(501, "This app adds no eks clusters.")
        val command =
            eks.updateKubeconfigCommand(
                request.cluster,
                request.region,
                request.profile,
                configs.kubeconfigOrDefault(),
            )
        val executor =
            commands
                ?: throw ApiStatusException(
                    501,
                    "Adding a cluster needs the ${command.first()} command, which this build cannot run.",
                )
        // command holds the command first, then its arguments.
        val result = executor.execute(command.first(), command.drop(1), timeout)
        if (!result.ok) {
            // The command's own output goes to stderr only; the caller gets the message below.
            System.err.println("Cloud: adding EKS cluster ${request.cluster} failed (exit ${result.code}): ${result.said}")
            throw ApiStatusException(
                502,
                "${request.cluster} could not be added. Check that ${request.profile} is " +
                    "signed in and can see it in ${request.region}.",
            )
        }
        // Cached clients for this cluster were built from the old kubeconfig; drop them.
        clients.keys.removeIf { key ->
            key.substringBefore('\u0000').endsWith(":cluster/${request.cluster}")
        }
        // Re-reads the kubeconfig, so the newly added context is in the list.
        return listContexts()
    }

    override suspend fun fetchLogs(request: KubeLogsRequest): CloudLogsResponse {
        // tail must be 1 to 5000; 0, negative or larger counts are refused before any cluster
        // call.
        if (request.tail !in 1..5000) {
            throw ApiStatusException(400, "A page holds 1 to 5000 lines.")
        }
        return withClient(request.context, request.profile) { client ->
            val resource = client.pods().inNamespace(request.namespace).withName(request.pod)
            // Without a named container the pod's first one is read; a pod that cannot be found
            // gives 404.
            val container =
                request.container
                    ?: resource.get()?.spec?.containers?.firstOrNull()?.name
                    ?: throw ApiStatusException(404, "There is no pod ${request.pod} in ${request.namespace}.")
            val raw =
                resource
                    .inContainer(container)
                    // Each line comes prefixed with its timestamp.
                    .usingTimestamps()
                    // The previous run's log is asked for with terminated(), not getLog's pretty flag.
                    .let { if (request.previous) it.terminated() else it }
                    .tailingLines(request.tail)
                    .getLog()
                    .orEmpty()
            // Blank lines, such as the empty string after the final newline, are dropped.
            val lines = raw.lineSequence().filter { it.isNotBlank() }.map { parseLogLine(container, it) }.toList()
            CloudLogsResponse(
                request.context,
                "${request.pod}/$container" + if (request.previous) " (previous run)" else "",
                lines.firstOrNull()?.at ?: now(),
                lines.lastOrNull()?.at ?: now(),
                listOf("${request.namespace}/${request.pod}"),
                lines,
                LogAnalyzer.countByLevel(lines),
                LogAnalyzer.toShapes(lines),
                null,
                listOf("pods/log"),
                now(),
                CloudLogsRequest(request.context, listOf("${request.namespace}/${request.pod}")),
                "Kubernetes",
            )
        }
    }

    /** Follows a container's log across restarts, handing on lines in batches. */
    override fun streamLogs(
        context: String,
        namespace: String,
        pod: String,
        container: String,
        tail: Int,
        profile: String?,
    ): Flow<List<KubeLogLine>> =
        channelFlow<List<KubeLogLine>> {
            val lines = Channel<KubeLogLine>(Channel.UNLIMITED)
            val current = AtomicReference<LogWatch?>()
            launch {
                try {
                    followLogs(context, namespace, pod, container, tail, profile, lines, current)
                } finally {
                    // Closing the channel, also when following fails or is cancelled, is what ends
                    // the for loop below and so completes the flow.
                    lines.close()
                }
            }
            try {
                for (line in lines) {
                    // Lines already waiting go out together with this one.
                    val batch = mutableListOf(line)
                    // Drains whatever is already queued without suspending; the elvis binds
                    // tighter than +=, so the first empty receive ends the loop and a batch always
                    // holds at least one line.
                    while (true) batch += lines.tryReceive().getOrNull() ?: break
                    send(batch)
                }
            } finally {
                // Closing the open watch when the collector stops makes the blocked readLine fail,
                // which lets the follower's read loop end instead of holding the stream open.
                current.getAndSet(null)?.close()
            }
        }.flowOn(Dispatchers.IO)

    /**
     * Reads the log until it ends, then asks the pod what happened: the stream is resumed,
     * restarted with a notice, awaited until the pod runs again, or finished.
     */
    internal suspend fun followLogs(
        context: String,
        namespace: String,
        pod: String,
        container: String,
        tail: Int,
        profile: String?,
        lines: Channel<KubeLogLine>,
        current: AtomicReference<LogWatch?>,
    ) {
        val podResource = { clientFor(context, profile).pods().inNamespace(namespace).withName(pod) }
        // -1 when the pod cannot be read at the start, so any later count compares as a change.
        var restarts =
            runCatching { runInterruptible { LogRun.restartsOf(podResource().get(), container) } }.getOrDefault(-1)
        // Where a dropped stream resumes; lines up to lastAt are not handed on twice.
        var since: Long? = null
        // Long.MIN_VALUE marks that no line has been handed on yet.
        var lastAt = Long.MIN_VALUE
        var first = true
        while (true) {
            val watch =
                runInterruptible {
                    try {
                        val loggable = podResource().inContainer(container).usingTimestamps()
                        if (since != null) {
                            // since is a var captured by the lambda, so it cannot be smart cast
                            // and needs the !!.
                            loggable.sinceTime(Instant.ofEpochMilli(since!!).toString()).watchLog()
                        } else if (first) {
                            loggable.tailingLines(tail).watchLog()
                        } else {
                            loggable.tailingLines(5000).watchLog()
                        }
                    } catch (e: Exception) {
                        // Only the first open reports an error; later ones just end the stream.
                        if (!first) return@runInterruptible null
                        val refusal = refusalFor(e, context, profile)
                        throw ApiStatusException(refusal.status, refusal.message)
                    }
                } ?: return
            first = false
            current.set(watch)
            // runInterruptible lets cancellation interrupt the blocking read.
            runInterruptible {
                watch.output.bufferedReader().use { reader ->
                    while (true) {
                        // A read error, as when the watch is closed from outside, ends this run
                        // like the end of the log does.
                        val line = runCatching { reader.readLine() }.getOrNull() ?: break
                        if (line.isBlank()) continue
                        val at = TimestampParser.parse(line.substringBefore(' ')) ?: now()
                        // Only while resuming by time: lines stamped at or before the last one
                        // handed on were sent before the stream dropped.
                        if (since != null && at <= lastAt) continue
                        lastAt = maxOf(lastAt, at)
                        // The channel is unlimited, so this never waits for the consumer.
                        lines.trySendBlocking(KubeLogLine(at, SecretRedactor.redact(line.substringAfter(' '))))
                    }
                }
            }
            runCatching { watch.close() }
            current.set(null)

            // Null when the pod cannot be read; LogRun.presentOf decides what that means.
            val seen = runCatching { runInterruptible { podResource().get() } }.getOrNull()
            // Only the Gone case resumes by time; a restart or a finished wait reopens by tail, so
            // the new run's last 5000 lines are read.
            since = null
            when (val step = LogRun.presentOf(restarts, seen, container)) {
                LogRun.Ended -> return
                LogRun.Gone -> {
                    // Pauses a second before reopening, so a stream that keeps dropping is not
                    // reopened in a tight loop.
                    delay(1000L)
                    // With no line seen yet, lastAt is still the sentinel, so the reopen tails
                    // 5000 lines instead of resuming by time.
                    since = if (lastAt == Long.MIN_VALUE) null else lastAt
                }
                is LogRun.Restarted -> {
                    restarts = step.restarts
                    lines.send(KubeLogLine(now(), "… $container restarted (restart ${step.restarts}) …"))
                }
                is LogRun.Waiting -> {
                    val waitingFor = step.restarts
                    while (true) {
                        val next =
                            runCatching {
                                runInterruptible {
                                    podResource().waitUntilCondition(
                                        { LogRun.reconnect(waitingFor, it, container) },
                                        AWAIT_MINUTES,
                                        TimeUnit.MINUTES,
                                    )
                                }
                            }
                        val error = next.exceptionOrNull()
                        if (error == null) {
                            val ready = next.getOrThrow()
                            // The pod may have reached a state where no further run follows; then
                            // the stream ends instead of reopening.
                            if (LogRun.presentOf(waitingFor, ready, container) == LogRun.Ended) return
                            restarts = LogRun.restartsOf(ready, container)
                            lines.send(KubeLogLine(now(), "… $container restarted (restart $restarts) …"))
                            break
                        }
                        // A wait that timed out starts again; any other failure ends the stream.
                        if (error !is KubernetesClientTimeoutException) return
                    }
                }
            }
        }
    }

    override suspend fun listTraceBackends(
        context: String,
        profile: String?,
    ): List<KubeTraceBackend> =
        withClient(context, profile) { client ->
            val services =
                client.services().inAnyNamespace().list().items
            TraceBackendFinder.toTraceBackends(services)
        }

    /** Bound to the loopback, so the forwarded port is only reachable from this machine. */
    override suspend fun openPortForward(
        context: String,
        profile: String?,
        namespace: String,
        service: String,
        port: Int,
    ): PortForward {
        // Names are checked before they reach the cluster; ports must be 1 to 65535.
        if (!namespace.matches(namePattern) || !service.matches(namePattern) || port !in 1..65535) {
            throw ApiStatusException(400, "Choose a service and its port.")
        }
        return withClient(context, profile) { client ->
            val target = client.services().inNamespace(namespace).withName(service)
            if (target.get() == null) {
                throw ApiStatusException(404, "There is no service $service in $namespace.")
            }
            val forward =
                target.portForward(port, InetAddress.getLoopbackAddress(), 0)
            PortForwardHandle(forward).also { forwards += it }
        }
    }

    override suspend fun diagnoseTracing(
        context: String,
        profile: String?,
        namespace: String?,
        kind: String?,
        name: String?,
    ): KubeTracingDiagnosis {
        // A missing namespace or name is not checked; only the ones given must be valid names.
        if (listOfNotNull(namespace, name).any { !namePattern.matches(it) }) {
            throw ApiStatusException(400, "Choose a namespace and workload by name.")
        }
        return withClient(context, profile) { client ->
            TracingDiagnoser.diagnose(client, namespace, kind, name)
        }
    }

    /** Runs a cluster read off the caller's thread and turns its failures into status errors. */
    private suspend fun <T> withClient(
        context: String,
        profile: String?,
        block: (KubernetesClient) -> T,
    ): T =
        runInterruptible(Dispatchers.IO) {
            try {
                block(clientFor(context, profile))
            } catch (e: ApiStatusException) {
                // Statuses raised inside the block pass through unchanged instead of being
                // remapped to 502.
                throw e
            } catch (e: Exception) {
                val refusal = refusalFor(e, context, profile)
                throw ApiStatusException(refusal.status, refusal.message)
            }
        }

    /** One cached client per context and profile. */
    private fun clientFor(
        context: String,
        profile: String?,
    ): KubernetesClient =
        clients.computeIfAbsent("$context\u0000${profile.orEmpty()}") {
            KubernetesClientBuilder()
                .withConfig(configs.clientConfig(context, profile))
                .build()
        }

    /**
     * Turns a failed cluster read into a status and message. A rejected sign-in with a
     * profile names the identity the cluster turned away, or asks for the profile to be
     * signed in again.
     */
    private fun refusalFor(
        error: Throwable,
        context: String,
        profile: String?,
    ): Refusal {
        if (error is ApiStatusException) return Refusal(error.statusCode, error.message)

        // Messages of the whole cause chain, with repeats dropped: an error "A" caused by "B"
        // gives "A: B".
        val text =
            generateSequence(error) { it.cause }
                .mapNotNull { it.message }.distinct().joinToString(": ")
        // The first HTTP code in the cause chain, or 0 when no KubernetesClientException is in it.
        val code =
            generateSequence(error) { it.cause }
                .filterIsInstance<KubernetesClientException>().firstOrNull()?.code ?: 0
        // A sign-in can fail without a 401, as when the credential helper fails, so the text is
        // checked too.
        val refused = code == 401 || authErrorPattern in text

        if (profile != null && refused) {
            val provider = runCatching { configs.providerFor(context) }.getOrNull()
            if (provider != null) {
                // The context's own EKS region, if it has one.
                val region =
                    runCatching {
                        configs.listContexts()
                            .firstOrNull { it.name == context }
                            ?.eksRegion
                    }.getOrNull()
                // When the profile still yields an identity, the sign-in worked and the cluster
                // refused it (403); when it does not, the profile's sign-in has to be renewed
                // (401).
                val arn = runCatching { provider.lookupIdentity(profile, region) }
                return if (arn.isSuccess) {
                    Refusal(
                        403,
                        "The cluster does not let ${arn.getOrThrow()} in. ${provider.accessHint}",
                        identity = arn.getOrThrow(),
                    )
                } else {
                    Refusal(
                        401,
                        "The sign-in of the ${ProviderRegistry.labelFor(provider.provider)} profile " +
                            "$profile has to be renewed.",
                    )
                }
            }
        }

        // Keeps the server's message: "... Message: pods is forbidden. Received status: ..." gives
        // "pods is forbidden". Text without "Message: " is kept whole.
        val said = text.substringAfter("Message: ", text).substringBefore(". Received status").ifBlank { "The cluster could not be read." }
        return when {
            refused ->
                Refusal(
                    401,
                    "The cluster turned away the kubeconfig's sign-in for $context. " +
                        "Sign in as one of your own cloud profiles instead.",
                )
            code == 403 -> Refusal(403, "Your identity may not read this in $context: $said")
            else -> Refusal(502, said)
        }
    }

    private data class Refusal(
        val status: Int,
        val message: String,
        val identity: String? = null,
    )

    /** Events get their own order; everything else sorts by namespace, then name. */
    private fun sortOrder(kind: KubeKind): Comparator<KubeObjectResponse> =
        if (kind.kind == "Event") {
            /**
             * Newest events first.
             */
            compareByDescending { it.createdAt }
        } else {
            // Cluster scoped objects have no namespace and sort as if it were empty, ahead of
            // namespaced ones.
            compareBy({ it.namespace ?: "" }, { it.name })
        }

    /** Splits a timestamped log line into its time and its redacted text. */
    private fun parseLogLine(
        container: String,
        line: String,
    ): CloudLogLineResponse {
        // Lines without a readable timestamp take the current time.
        val at = TimestampParser.parse(line.substringBefore(' ')) ?: now()
        // Log text may carry secrets, so it is redacted before it is passed on.
        val message = SecretRedactor.redact(line.substringAfter(' '))
        return CloudLogLineResponse(at, message, container, LogAnalyzer.classifyLevel(message))
    }

    override fun close() {
        // A client that fails to close does not stop the others from being closed.
        forwards.forEach { runCatching { it.close() } }
        clients.values.forEach { runCatching { it.close() } }
        clients.clear()
    }

    private companion object {
        /** How long the command that adds a cluster may run. */
        val timeout = 60.seconds

        /** How long to wait for a pod's next run before waiting again. */
        private const val AWAIT_MINUTES = 30L

        /** A DNS subdomain name, as Kubernetes names objects. */
        val namePattern = Regex("^[a-z0-9]([-a-z0-9.]{0,251}[a-z0-9])?$")

        /** Words in an error that mean the sign-in has expired or could not be renewed. */
        val authErrorPattern =
            Regex(
                "(?i)(token has expired|sso session|expired token|refresh failed|exec plugin|ExpiredToken|Unable to locate credentials|Unable to load SSO token|get-token)",
            )
    }
}

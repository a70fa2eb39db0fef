// Stand-in for the Kubernetes API servers the person's kubeconfig names (a kind cluster and an EKS cluster): a fabric8
// kubernetes-server-mock in CRUD mode, filled from a data file (stubs/kube/cluster.yaml), that also answers what CRUD
// mode does not: sign-in (bearer tokens, EKS tokens checked against STS as EKS does), pod logs, events by involved
// object, port-forwarding, a followed log that stays open, and updates that arrive while a kind is watched.
// Run: stubs.kube.KubeStandInKt --data stubs/kube/cluster.yaml [--home DIR]; prints its port, then writes
// DIR/.kube/config (a copy of stubs/home/.kube/config) with its URL.
package stubs.kube

import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.KubernetesClientBuilder
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer
import io.fabric8.kubernetes.client.utils.KubernetesSerialization
import io.fabric8.mockwebserver.Context
import io.fabric8.mockwebserver.MockWebServer
import io.fabric8.mockwebserver.crud.AttributeSet
import io.fabric8.mockwebserver.http.Dispatcher
import io.fabric8.mockwebserver.http.MockResponse
import io.fabric8.mockwebserver.http.RecordedRequest
import io.fabric8.mockwebserver.http.WebSocket
import io.fabric8.mockwebserver.http.WebSocketListener
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.buffer.Buffer
import io.vertx.core.http.HttpServer
import io.vertx.core.http.HttpServerOptions
import io.vertx.core.http.HttpServerRequest
import io.vertx.core.http.HttpServerResponse
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.logging.Level
import java.util.logging.Logger

/** The stand-in cluster: starts on a free port of 127.0.0.1 with the objects of [data]. */
class KubeStandIn(data: Path) : AutoCloseable {
    private val serialization = KubernetesSerialization()

    @Suppress("UNCHECKED_CAST")
    private val model: Map<String, Any?> = serialization.unmarshal(Files.newInputStream(data), Map::class.java) as Map<String, Any?>
    private val customKinds =
        list(model["customKinds"]).map<Map<String, Any?>, CustomResourceDefinitionContext> {
            CustomResourceDefinitionContext.Builder().withGroup(it["group"] as String).withVersion(it["version"] as String)
                .withKind(it["kind"] as String).withPlural(it["plural"] as String).withScope("Namespaced").build()
        }

    /** The data's creationTimestamp of each object being applied, by [id]; the mock would stamp the present instead. */
    private val made = ConcurrentHashMap<String, String>()
    private val crud =
        object : KubernetesCrudDispatcher(customKinds) {
            override fun processEvent(
                path: String?,
                pathAttributes: AttributeSet?,
                oldAttributes: AttributeSet?,
                resource: GenericKubernetesResource?,
                newState: String?,
            ) {
                val time = resource?.let { made.remove(id(it)) }
                // Keeps the data's creationTimestamp, unlike a Kubernetes API server, which sets
                // creationTimestamp itself on create and ignores the one the client sends.
                val state = if (time == null) newState else serialization.asJson(resource.apply { metadata.creationTimestamp = time })
                super.processEvent(path, pathAttributes, oldAttributes, resource, state)
            }
        }
    private val internalToken = UUID.randomUUID().toString()
    private val server = KubernetesMockServer(Context(), followingLogs(MockWebServer()), HashMap(), StandInDispatcher(), false)
    private val updates = list(model["updates"]).toMutableList()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "kube-stand-in-updates").apply { isDaemon = true } }
    private val client: KubernetesClient
    private val http = HttpClient.newHttpClient()

    /** The URL the kubeconfig points at. */
    val url: String

    init {
        server.start(InetAddress.getLoopbackAddress(), 0)
        url = "http://127.0.0.1:${server.port}"
        client = server.createClient(Consumer<KubernetesClientBuilder> { it.editOrNewConfig().withOauthToken(internalToken).endConfig() })
        for (item in list(model["objects"])) apply(item)
    }

    /** Writes the kubeconfig of [home] (copied from stubs/home/.kube/config) with this server's URL in it. */
    fun writeKubeconfig(home: Path) {
        val file = home.resolve(".kube/config")
        Files.writeString(file, Files.readString(file).replace("KUBE_STAND_IN_URL", url))
    }

    override fun close() {
        timer.shutdownNow()
        client.close()
        server.destroy()
    }

    /** Creates an object, or replaces the one of the same name, status included. */
    private fun apply(item: Map<String, Any?>) {
        val resource = serialization.convertValue(item, GenericKubernetesResource::class.java)
        resource.metadata.creationTimestamp?.let { made[id(resource)] = it }
        client.resource(resource).createOr { it.update() }
        if (resource.additionalProperties["status"] != null) client.resource(resource).updateStatus()
    }

    private fun id(resource: GenericKubernetesResource) = "${resource.kind}/${resource.metadata.namespace}/${resource.metadata.name}"

    /**
     * [web] with its Vert.x server changed (through its private field: the mock has no hook for it) so that a log
     * answered with follow=true stays open, as a cluster keeps it while the pod runs: the lines so far are written,
     * and the stream ends only when the client closes it.
     */
    private fun followingLogs(web: MockWebServer): MockWebServer {
        val field = MockWebServer::class.java.getDeclaredField("vertx").apply { isAccessible = true }
        val vertx = field.get(web) as Vertx
        val following =
            object : Vertx by vertx {
                override fun createHttpServer(options: HttpServerOptions): HttpServer {
                    val http = vertx.createHttpServer(options)
                    return object : HttpServer by http {
                        override fun requestHandler(handler: Handler<HttpServerRequest>): HttpServer {
                            http.requestHandler { handler.handle(if (it.getParam("follow") == "true") keptOpen(it) else it) }
                            return this
                        }
                    }
                }
            }
        field.set(web, following)
        return web
    }

    /** [request] whose 200 answer, lines or none, is written as the start of a chunked stream that is not ended. */
    private fun keptOpen(request: HttpServerRequest): HttpServerRequest =
        object : HttpServerRequest by request {
            override fun response(): HttpServerResponse =
                object : HttpServerResponse by request.response() {
                    override fun send(body: Buffer): Future<Void> {
                        if (statusCode != 200) return request.response().send(body)
                        headers().remove("Content-Length")
                        return setChunked(true).write(body)
                    }

                    override fun end(): Future<Void> = if (statusCode != 200) request.response().end() else send(Buffer.buffer())
                }
        }

    private inner class StandInDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            // Only sign-in is checked here: any accepted token may then read and change every
            // object, where a kind or EKS cluster would also apply its RBAC rules to the user.
            if (token != internalToken && signedInAs(token) == null) return status(401, "Unauthorized")
            val path = request.path.substringBefore('?')
            val query = query(request.path)
            podPath.matchEntire(path)?.let { m ->
                val (namespace, pod, sub) = m.destructured
                if (sub == "log") return log(namespace, pod, query)
                if (sub == "portforward") return portForward(namespace, pod, query["ports"]?.toIntOrNull())
            }
            if (path.endsWith("/events") && query["fieldSelector"]?.contains("involvedObject.") == true) return events(request, query)
            if (query["watch"] == "true") scheduleUpdates(path.substringAfterLast('/'))
            return crud.dispatch(request)
        }
    }

    /**
     * Who a bearer token signs in as: a token of the data's `tokens`, or an EKS token (`k8s-aws-v1.` + a presigned STS
     * GetCallerIdentity URL) that STS accepts for a cluster of `eksClusters`, as the EKS authenticator checks it.
     */
    private fun signedInAs(token: String?): String? {
        if (token == null) return null
        (model["tokens"] as? Map<*, *>)?.get(token)?.let { return it.toString() }
        if (!token.startsWith("k8s-aws-v1.")) return null
        val presigned = runCatching { String(Base64.getUrlDecoder().decode(token.removePrefix("k8s-aws-v1."))) }.getOrNull() ?: return null
        val query = query(presigned)
        if (query["Action"] != "GetCallerIdentity" || "x-k8s-aws-id" !in query["X-Amz-SignedHeaders"].orEmpty().split(';')) return null
        val signedAt = runCatching { Instant.from(amzDate.parse(query["X-Amz-Date"])) }.getOrNull() ?: return null
        if (Instant.now().isAfter(signedAt.plusSeconds((query["X-Amz-Expires"]?.toLongOrNull() ?: 0) + 60))) return null
        return list(model["eksClusters"]).firstNotNullOfOrNull { cluster -> callerIdentity(presigned, cluster["name"] as String) }
    }

    /** The ARN STS names for a presigned GetCallerIdentity URL sent with the cluster id, or null when it refuses. */
    private fun callerIdentity(presigned: String, cluster: String): String? =
        runCatching {
            val answer =
                http.send(
                    HttpRequest.newBuilder(URI(presigned)).header("x-k8s-aws-id", cluster).GET().build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
            if (answer.statusCode() != 200) null else Regex("<Arn>([^<]+)</Arn>").find(answer.body())?.groupValues?.get(1)
        }.getOrNull()

    /** A container's log from the data's `logs`: its current or previous run, from sinceTime, its last tailLines. */
    private fun log(namespace: String, podName: String, query: Map<String, String>): MockResponse {
        // Read from the store itself: a call through the server would wait on the thread that serves this request.
        val found = crud.handleGet("/api/v1/namespaces/$namespace/pods/$podName")
        if (found.code() != 200) return found
        val pod = serialization.unmarshal(found.body.readUtf8(), Pod::class.java)
        val container = query["container"] ?: pod.spec.containers.first().name
        if (pod.spec.containers.none { it.name == container }) {
            return status(400, "container $container is not valid for pod $podName")
        }
        val runs = (model["logs"] as? Map<*, *>)?.get("$namespace/$podName/$container") as? Map<*, *>
        val previous = query["previous"] == "true"
        if (previous && runs?.get("previous") == null) {
            return status(400, "previous terminated container \"$container\" in pod \"$podName\" not found")
        }
        var lines = (runs?.get(if (previous) "previous" else "current") as? List<*>).orEmpty().map { it.toString() }
        // The line's leading word is compared with sinceTime as text, where the API server parses
        // both as times.
        query["sinceTime"]?.let { since -> lines = lines.filter { it.substringBefore(' ') >= since } }
        query["tailLines"]?.toIntOrNull()?.let { lines = lines.takeLast(it) }
        if (query["timestamps"] != "true") lines = lines.map { it.substringAfter(' ') }
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain")
            .setBody(lines.joinToString("") { "$it\n" })
    }

    /** Events of one involved object: the namespace's events, kept where each field of the selector matches. */
    @Suppress("UNCHECKED_CAST")
    private fun events(request: RecordedRequest, query: Map<String, String>): MockResponse {
        // Only field=value pairs are read; a selector using != or ==, which the API server
        // accepts, is not understood here.
        val wanted = query.getValue("fieldSelector").split(',').associate { it.substringBefore('=') to it.substringAfter('=') }
        val all = crud.handleGet(request.path.substringBefore('?'))
        if (all.code() != 200) return all
        val list = serialization.unmarshal(all.body.readUtf8(), Map::class.java) as MutableMap<String, Any?>
        list["items"] =
            list(list["items"]).filter { event ->
                wanted.all { (field, value) ->
                    field.split('.').fold<String, Any?>(event) { at, key -> (at as? Map<*, *>)?.get(key) }?.toString() == value
                }
            }
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(serialization.asJson(list))
    }

    /**
     * A port-forward to a pod's port, spoken as the portforward WebSocket protocol: the two port frames, then data on
     * channel 0. The pod's port answers each HTTP request with the data's `podPorts` body; a port with none refuses.
     */
    private fun portForward(namespace: String, podName: String, port: Int?): MockResponse {
        val body = (model["podPorts"] as? Map<*, *>)?.get("$namespace/$podName:$port")?.toString()
        return MockResponse().withWebSocketUpgrade(
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: io.fabric8.mockwebserver.http.Response) {
                    val portBytes = byteArrayOf(((port ?: 0) and 0xff).toByte(), ((port ?: 0) shr 8).toByte())
                    webSocket.send(byteArrayOf(0) + portBytes)
                    webSocket.send(byteArrayOf(1) + portBytes)
                }

                // Every data frame is answered with one HTTP 200 reply built from the data's body,
                // whatever was sent, where a cluster relays the bytes to the pod's port and back.
                override fun onMessage(webSocket: WebSocket, data: ByteArray) {
                    if (data.isEmpty() || data[0].toInt() != 0 || data.size == 1) return
                    if (body == null) {
                        webSocket.send(byteArrayOf(1) + "error forwarding port $port to pod $podName: connection refused".toByteArray())
                        return
                    }
                    val requestLine = String(data, 1, data.size - 1).lineSequence().first()
                    val answer = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.toByteArray().size}\r\n" +
                        "X-Forwarded-To: $namespace/$podName:$port\r\nX-Request: $requestLine\r\n\r\n$body"
                    webSocket.send(byteArrayOf(0) + answer.toByteArray())
                }
            },
        )
    }

    /** Applies, once and a second after a watch of their kind opens, the data's `updates` of that kind (by plural). */
    private fun scheduleUpdates(plural: String) {
        val due = synchronized(updates) { updates.filter { plural(it) == plural }.also { updates.removeAll(it) } }
        if (due.isNotEmpty()) timer.schedule({ due.forEach { runCatching { apply(it) } } }, 1, TimeUnit.SECONDS)
    }

    private fun plural(item: Map<String, Any?>): String {
        val kind = item["kind"].toString().lowercase()
        // The plural is guessed from the kind's ending, so Endpoints gives endpointses, while the
        // API's plural is endpoints; the API takes plurals from its resource definitions, not from
        // such rules.
        return if (kind.endsWith("s")) kind + "es" else if (kind.endsWith("y")) kind.dropLast(1) + "ies" else kind + "s"
    }

    private fun status(code: Int, message: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(
            serialization.asJson(
                mapOf("kind" to "Status", "apiVersion" to "v1", "status" to "Failure", "message" to message, "code" to code),
            ),
        )

    companion object {
        /** Kept, so the quieter level of the mock server's per-request log stays set. */
        private val serverLog = Logger.getLogger("io.fabric8.mockwebserver").apply { level = Level.WARNING }
        private val podPath = Regex("/api/v1/namespaces/([^/]+)/pods/([^/]+)/(log|portforward)")
        private val amzDate = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)

        @Suppress("UNCHECKED_CAST")
        private fun list(value: Any?): List<Map<String, Any?>> = (value as? List<Map<String, Any?>>).orEmpty()

        private fun query(url: String): Map<String, String> =
            url.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
    }
}

/** Starts the stand-in, writes the kubeconfig into the home, prints its port and serves until stopped. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val standIn = KubeStandIn(Path.of(arg("--data") ?: "stubs/kube/cluster.yaml"))
    standIn.writeKubeconfig(Path.of(arg("--home") ?: System.getenv("HOME")))
    println(standIn.url.substringAfterLast(':'))
    System.out.flush()
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close(); stopped.countDown() })
    stopped.await()
}

/*
 * Runs each Kubernetes command of the program from a command line and checks what it prints,
 * mostly by searching for fragments of its JSON or text. Streaming commands take a "count" and
 * print one line per batch, so a test receives a list of that length. The port-forward case
 * instead calls program.kube directly and speaks HTTP over a raw socket. JUnit makes a fresh
 * instance per test, and close shuts the program before the hosts.
 */
package app.cloud

import com.altatix.client.Json
import java.net.Socket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.yaml.snakeyaml.Yaml

/** Each cluster job, run as the start runs it, against the stand-ins. */
class KubeJobsTest {
    private val hosts = StubHosts()
    private val program = hosts.program()

    @AfterTest
    fun close() {
        program.close()
        hosts.close()
    }

    /**
     * Keeps the printed lines apart, since a streaming command prints one line per batch.
     */
    private fun run(line: String): List<String> = hosts.run(program, line)

    @Test
    fun `kube_contexts and listContexts name the contexts with the EKS cluster and its ranked profiles`() {
        // single also asserts that the command printed exactly one line.
        val text = run("kube_contexts {}").single()
        assertTrue("`kind-dev` (current): signs in with token" in text, text)
        assertTrue("signs in with aws eks get-token · EKS shop-prod in eu-west-1, account 731894216075 · the app signs in as AWS profile shop-sso" in text, text)
        val contexts = run("kube.listContexts {}").single()
        // Pulls each profile's ref and score from the JSON in the printed order, so the assertion
        // fixes both the ranking and the scores, including the tie of shop-dev and shop-readonly
        // at 5.
        val ranked = Regex(""""ref":"([^"]+)","account":[^}]*"score":(\d+)""").findAll(contexts).map { it.groupValues[1] + " " + it.groupValues[2] }.toList()
        assertEquals(listOf("shop-sso 17", "shop-dev 5", "shop-readonly 5", "old-deploy 3", "default 0"), ranked)
    }

    @Test
    fun `show_kube_add_eks proposes update-kubeconfig, and addEksCluster writes the context, which then lists`() {
        // The card only proposes the update-kubeconfig command. The context is written by
        // addEksCluster below, after which its ARN must list as current.
        val card = run("""show_kube_add_eks {"cluster":"platform","region":"us-east-1","profile":"shop-dev","why":"It runs the shop."}""").single()
        assertTrue(""""type":"kube_add_eks"""" in card && """"command":"aws eks update-kubeconfig --name platform --region us-east-1 --profile shop-dev"""" in card, card)
        val contexts = run("""kube.addEksCluster {"request":{"cluster":"platform","region":"us-east-1","profile":"shop-dev"}}""").single()
        assertTrue("""{"name":"arn:aws:eks:us-east-1:731894216075:cluster/platform",""" in contexts && """"eksRegion":"us-east-1"""" in contexts, contexts)
        assertTrue("`arn:aws:eks:us-east-1:731894216075:cluster/platform` (current)" in run("kube_contexts {}").single())
    }

    @Test
    fun `an EKS context is read with a token signed from a profile, and an expired one is asked to sign in again`() {
        val context = "arn:aws:eks:eu-west-1:731894216075:cluster/shop-prod"
        // The same EKS context is read twice with different profiles: shop-dev yields the
        // namespaces, and shop-sso yields a 401 asking for that profile's sign-in to be renewed.
        val read = run("""kube.streamResources {"context":"$context","kind":"namespaces","profile":"shop-dev","count":1}""").single()
        assertTrue(""""items":[{"name":"observability"""" in read && """"name":"shop"""" in read, read)
        val refused = run("""kube.streamResources {"context":"$context","kind":"namespaces","profile":"shop-sso","count":1}""").single()
        assertTrue(""""error":"The sign-in of the AWS profile shop-sso has to be renewed.","reason":401""" in refused, refused)
    }

    @Test
    fun `streamResources lists the pods of a namespace, then the pod that arrives while it streams`() {
        // count 2 gives the first listing and one later batch. The pod ending in q7wz4 must be
        // absent from the first and present in the second.
        val (first, second) = run("""kube.streamResources {"context":"kind-dev","kind":"pods","namespace":"shop","count":2}""")
        assertTrue("checkout-6d8f9c7b5-x2x9q" in first && "payments-5b7c9d4f8-k4m2p" in first && "q7wz4" !in first, first)
        assertTrue("checkout-6d8f9c7b5-q7wz4" in second, second)
    }

    @Test
    fun `describeResource shows a deployment with its events, its pods and a masked manifest`() {
        val out = run("""kube.describeResource {"request":{"kind":"deployments","context":"kind-dev","name":"checkout","namespace":"shop"}}""").single()
        // The raw ScalingReplicaSet reason must not appear, while a checkout.scaled entry must.
        // The pod's own oom event is kept out of the deployment's view.
        assertTrue(""""reason":"ScalingReplicaSet"""" !in out, out)
        assertTrue("checkout.scaled" in out && "checkout-6d8f9c7b5-x2x9q.oom" !in out, out)
        assertTrue(""""pods":[{"name":"checkout-6d8f9c7b5-x2x9q"""" in out, out)
        // The secret value must be replaced by ‹hidden› everywhere in the answer, not only in the
        // manifest.
        assertTrue("‹hidden›" in out && "s3cr3t-checkout" !in out, out)
        // The manifest is a YAML string inside the JSON answer. Once parsed, only the description
        // annotation may remain under metadata.annotations.
        val manifest = Yaml().load<Map<String, Map<String, Any>>>(Json.mapper.readTree(out)["manifest"].asString())
        assertEquals(mapOf("description" to "Checkout: takes the cart to payment"), manifest["metadata"]!!["annotations"])
    }

    @Test
    fun `fetchLogs reads a pod's log and its previous run's, with levels and secrets hidden`() {
        val now = run("""kube.fetchLogs {"request":{"context":"kind-dev","namespace":"shop","pod":"checkout-6d8f9c7b5-x2x9q","tail":100,"previous":false}}""").single()
        // The level counts cover the current run's lines, and a password value in the log is
        // masked.
        assertTrue(""""levels":{"error":1,"warn":2,"info":2,"debug":1}""" in now && "password=‹hidden›" in now, now)
        // With previous true and tail 2, the answer is marked as the previous run and ends with
        // the OutOfMemoryError, leaving the earlier "listening" line out.
        val before = run("""kube.fetchLogs {"request":{"context":"kind-dev","namespace":"shop","pod":"checkout-6d8f9c7b5-x2x9q","tail":2,"previous":true}}""").single()
        assertTrue("(previous run)" in before && "OutOfMemoryError" in before && "listening" !in before, before)
    }

    @Test
    fun `streamLogs hands on the last line of a container's log, then follows it`() {
        // tail 1 with count 1 yields a single batch holding only the last line, as an at/text
        // pair.
        val batch = run("""kube.streamLogs {"context":"kind-dev","namespace":"shop","pod":"checkout-6d8f9c7b5-x2x9q","container":"app","tail":1,"count":1}""").single()
        assertEquals("""[{"at":1797318240120,"text":"DEBUG cache hit ratio 0.82"}]""", batch)
    }

    @Test
    fun `listTraceBackends finds Jaeger and diagnoseTracing tells a traced workload from an untraced one`() {
        // Exactly one trace backend is expected, with its namespace, query service and port.
        assertEquals("""[{"kind":"jaeger","namespace":"observability","service":"jaeger-query","port":16686}]""", run("""kube.listTraceBackends {"context":"kind-dev"}""").single())
        // The checkout deployment is expected untraced on every flag, while payments is traced on
        // every flag and reports its collector endpoint.
        val untraced = run("""kube.diagnoseTracing {"context":"kind-dev","namespace":"shop","kind":"deployment","name":"checkout"}""").single()
        assertTrue(""""injectsTraces":false,"isInstrumented":false,"exportsToTraces":false,"language":"nodejs"""" in untraced, untraced)
        val traced = run("""kube.diagnoseTracing {"context":"kind-dev","namespace":"shop","kind":"deployment","name":"payments"}""").single()
        assertTrue(""""injectsTraces":true,"isInstrumented":true,"exportsToTraces":true,"language":"java"""" in traced, traced)
        assertTrue(""""exporterEndpoint":"http://jaeger-collector.observability:4317"""" in traced, traced)
    }

    @Test
    fun `openPortForward gives a local port that reaches the service's pod, closed by itself or with the program`() {
        // openPortForward suspends, so runBlocking waits until the forward is open and its local
        // port is known.
        val forward = runBlocking { program.kube.openPortForward("kind-dev", null, "observability", "jaeger-query", 16686) }
        val (status, body) =
            Socket("127.0.0.1", forward.localPort).use { socket ->
                socket.getOutputStream().write("GET /api/services HTTP/1.1\r\nHost: localhost\r\n\r\n".toByteArray())
                val reader = socket.getInputStream().bufferedReader()
                // readLine drops the CRLF, so the blank line that ends the headers comes back
                // empty and stops the header read.
                val head = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                val length = head.first { it.startsWith("Content-Length:") }.substringAfter(':').trim().toInt()
                // head.first() is the status line. read may return fewer chars than asked, so the
                // loop keeps reading until Content-Length chars have arrived.
                head.first() to CharArray(length).also { var read = 0; while (read < length) read += reader.read(it, read, length - read) }.concatToString()
            }
        assertEquals("HTTP/1.1 200 OK", status)
        assertEquals("""{"data":["checkout","payments"],"total":2}""", body)
        // Closing the forward itself must mark it as no longer open.
        forward.close()
        assertFalse(forward.isOpen)
        // This second forward is left open, so that only program.close can close it.
        val left = runBlocking { program.kube.openPortForward("kind-dev", null, "observability", "jaeger-query", 16686) }
        program.close()
        assertFalse(left.isOpen, "closing the program closes the forwards it left open")
    }
}

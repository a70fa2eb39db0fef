/*
 * Tests the rule helpers behind the cluster commands directly, without a running program.
 * KubeProfileRanker gets hand-built profiles, and LogAnalyzer.classifyLevel gets single lines.
 * TracingDiagnoser reads from an in-process fabric8 mock API server, and StsTokenSigner runs with
 * a fixed clock. No test shares state with another, so they can run in any order.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudProfileResponse
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer
import io.fabric8.mockwebserver.Context
import io.fabric8.mockwebserver.MockWebServer
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials

/** The rules the cluster jobs rest on: kinds, profile ranking, log levels, tracing diagnosis, EKS tokens. */
class KubeRulesTest {
    @Test
    fun `profiles rank by account, kubeconfig sign-in, session and shared name words`() {
        // Builds a profile whose ref also serves as its name, with provider aws and session none
        // unless given.
        fun profile(ref: String, account: String?, session: String = "none", provider: String = "aws") =
            CloudProfileResponse(provider, ref, ref, "keys", account = account, session = session)
        // Ranks against account 111122223333 and the refs shop-prod and prod-admin. shop-prod
        // scores 15, billing 10 with its expired session noted, prod-admin 7 without an account,
        // and shop-dev 5. The gcp profile is left out of the result entirely.
        val ranked =
            KubeProfileRanker.rank(
                listOf(
                    profile("shop-dev", "999988887777", session = "live"),
                    profile("shop-prod", "111122223333", session = "live"),
                    profile("prod-admin", null),
                    profile("billing", "111122223333", session = "expired"),
                    profile("shop-prod", "111122223333", provider = "gcp"),
                ),
                "111122223333",
                "shop-prod",
                "prod-admin",
            )
        assertEquals(listOf("shop-prod" to 15, "billing" to 10, "prod-admin" to 7, "shop-dev" to 5), ranked.map { it.ref to it.score })
        // ranked[1] is billing, whose expired session is listed among its reasons rather than
        // removing it.
        assertTrue("its session has expired: sign in again" in ranked[1].reasons)
        assertEquals("shop-prod", KubeProfileRanker.findBestRef(ranked))
        // A live session alone, or shared words alone, does not make a profile the one to sign in as.
        val weak = KubeProfileRanker.rank(listOf(profile("x", null, "live"), profile("shop", null)), "1", "shop", null)
        // x, with a live session and no account, scores 3, and shop, sharing only a word, scores
        // 0. With top scores this low, findBestRef answers null.
        assertEquals(listOf(3, 0), weak.map { it.score })
        assertNull(KubeProfileRanker.findBestRef(weak))
    }

    @Test
    fun `log levels come from a level field first, then from the most severe word`() {
        // A level field wins over words in the message: WARN here although the text says ERROR.
        assertEquals("warn", LogAnalyzer.classifyLevel("""{"level":"WARN","msg":"an ERROR in text"}"""))
        // An unknown level value gives other; the ERROR word after it is then not used.
        assertEquals("other", LogAnalyzer.classifyLevel("level=verbose ERROR"))
        assertEquals("error", LogAnalyzer.classifyLevel("WARN then ERROR"))
        // An exception class name in the line counts as an error.
        assertEquals("error", LogAnalyzer.classifyLevel("caught java.lang.IllegalStateException"))
        assertEquals("debug", LogAnalyzer.classifyLevel("DEBUG INFO both"))
        assertEquals("info", LogAnalyzer.classifyLevel("REPORT RequestId: 1"))
        // "errors" is not taken as the word ERROR.
        assertEquals("other", LogAnalyzer.classifyLevel("errors are not words here"))
        // The second argument is a level given apart from the line: warning maps to warn and
        // critical to error.
        assertEquals("warn", LogAnalyzer.classifyLevel("x", "warning"))
        assertEquals("error", LogAnalyzer.classifyLevel("x", "critical"))
    }

    @Test
    fun `tracing is diagnosed from annotations, init containers and OTEL variables`() {
        // A CRUD dispatcher makes created resources readable back through the client. init starts
        // the server, and destroy at the end stops it.
        val server = KubernetesMockServer(Context(), MockWebServer(), HashMap(), KubernetesCrudDispatcher(), false).apply { init() }
        server.createClient().use { client ->
            fun deployment(name: String, inject: String?, labels: Map<String, String>, env: String? = null) =
                client.resource(
                    DeploymentBuilder().withNewMetadata().withName(name).withNamespace("shop").endMetadata()
                        .withNewSpec().withNewSelector().addToMatchLabels(labels).endSelector()
                        .withNewTemplate().withNewMetadata().addToAnnotations(inject?.let { mapOf("instrumentation.opentelemetry.io/inject-python" to it) } ?: emptyMap()).endMetadata()
                        .withNewSpec().addNewContainer().withName("app").withImage("python:3.12").apply { env?.let { addNewEnv().withName(it).withValue("1").endEnv() } }.endContainer().endSpec()
                        .endTemplate().endSpec().build(),
                ).create()
            // api carries the inject annotation " False " (padded) and an OTEL endpoint variable.
            // worker carries an annotation naming shop/python, and has no env and no selector
            // labels.
            deployment("api", " False ", mapOf("app" to "api"), env = "OTEL_EXPORTER_OTLP_ENDPOINT")
            deployment("worker", "shop/python", emptyMap())
            val whole = TracingDiagnoser.diagnose(client, "shop", null, null)
            // Across the namespace there are 2 workloads, 1 injecting and 1 exporting, so the
            // padded False is not counted as injecting.
            assertEquals(listOf(2, 1, 1), listOf(whole.workloadTotal, whole.workloadInjecting, whole.workloadExporting))
            assertEquals(emptyList(), whole.tracingAvailable)
            // The kind is accepted as "Deployments". worker injects, but without an OTEL variable
            // it is neither instrumented nor exporting.
            val worker = TracingDiagnoser.diagnose(client, "shop", "Deployments", "worker").focus!!
            assertEquals(listOf(true, false, false), listOf(worker.injectsTraces, worker.isInstrumented, worker.exportsToTraces))
            assertEquals("python", worker.language)
            // A name without a kind, or a kind without a namespace, must fail with 400. A kind
            // with no workload of that name must fail with 404.
            assertEquals(400, assertFailsWith<ApiStatusException> { TracingDiagnoser.diagnose(client, "shop", null, "api") }.statusCode)
            assertEquals(400, assertFailsWith<ApiStatusException> { TracingDiagnoser.diagnose(client, null, "deployment", "api") }.statusCode)
            assertEquals(404, assertFailsWith<ApiStatusException> { TracingDiagnoser.diagnose(client, "shop", "StatefulSet", "api") }.statusCode)
        }
        server.destroy()
    }

    @Test
    fun `an EKS token is a presigned STS GetCallerIdentity URL bound to the cluster`() {
        // A fixed clock makes the signing date and credential scope in the URL predictable.
        val clock = Clock.fixed(Instant.parse("2026-12-15T08:00:00Z"), ZoneOffset.UTC)
        val token = StsTokenSigner.presign(AwsBasicCredentials.create("AKIDEXAMPLE", "secret"), "eu-west-1", "shop-prod", clock)
        // The token is "k8s-aws-v1." followed by the base64url form of the presigned URL, with no
        // padding.
        assertTrue(token.startsWith("k8s-aws-v1.") && !token.endsWith("="))
        val url = String(Base64.getUrlDecoder().decode(token.removePrefix("k8s-aws-v1.")))
        assertTrue(url.startsWith("https://sts.eu-west-1.amazonaws.com/?Action=GetCallerIdentity&Version=2011-06-15&"), url)
        // The URL must carry the fixed signing date, a 60-second expiry, host and x-k8s-aws-id as
        // signed headers, and the key id with its date, region and sts scope, percent-encoded.
        listOf("X-Amz-Date=20261215T080000Z", "X-Amz-Expires=60", "X-Amz-SignedHeaders=host%3Bx-k8s-aws-id", "AKIDEXAMPLE%2F20261215%2Feu-west-1%2Fsts%2Faws4_request")
            .forEach { assertTrue(it in url, it) }
    }
}

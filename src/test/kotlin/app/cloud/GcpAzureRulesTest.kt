/*
 * Checks how refused Google Cloud and Azure answers are sorted into states, and which requests the
 * program turns away before or while connecting. The classifier cases call GcpAccessClassifier and
 * AccessClassifier directly on a hand-built RestAnswer. The other cases drive the program through
 * command lines and compare what it prints. JUnit builds a new instance for each test, so every
 * test gets a fresh StubHosts and program from the field initialisers. close shuts them down in
 * the reverse order of their creation.
 */
package app.cloud

import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.provider.rest.RestAnswer
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The rules the Google Cloud and Azure jobs rest on: refusals, their classes, and the checks before a call. */
class GcpAzureRulesTest {
    private val hosts = StubHosts()
    private val program = hosts.program()

    /**
     * The program is closed before the hosts, the reverse of the order in which the fields create
     * them.
     */
    @AfterTest
    fun close() {
        program.close()
        hosts.close()
    }

    /**
     * Joins the printed lines with newlines, so a test can look for a phrase anywhere in the
     * answer or compare a one-line answer exactly.
     */
    private fun run(line: String): String = hosts.run(program, line).joinToString("\n")

    /**
     * Answers the new connection's id, which later commands pass as "connection".
     */
    private fun connect(request: String): String = hosts.connect(program, request)

    @Test
    fun `a refused Google call is not-enabled for a disabled API, denied for a 403, failed for a refused sign-in`() {
        // Wraps the given error object in {"error":...} and renders the result as "state: detail",
        // so one string checks both. For example, a 403 with reason SERVICE_DISABLED must come out
        // as "not-enabled: off".
        fun state(status: Int, error: String) = GcpAccessClassifier.classify(RestAnswer(status, """{"error":$error}""")).let { "${it.state}: ${it.detail}" }
        assertEquals("not-enabled: off", state(403, """{"message":"off","details":[{"reason":"SERVICE_DISABLED"}]}"""))
        assertEquals("denied: no", state(403, """{"message":"no","status":"PERMISSION_DENIED"}"""))
        // A 401 is expected to carry a fixed sign-in text with the status, not the body's message.
        assertEquals("failed: The sign-in was refused: HTTP 401", state(401, "{}"))
        // For a 200 only the state is compared; an allowed call's detail is not pinned here.
        assertEquals("allowed", GcpAccessClassifier.classify(RestAnswer(200, "{}")).state)
    }

    @Test
    fun `a refused ARM call is not-enabled for a missing registration and denied for AuthorizationFailed`() {
        // Unlike the Google case, the detail here is expected as "code: message", built from the
        // ARM error's code and message fields.
        fun state(status: Int, code: String) = AccessClassifier.classify(RestAnswer(status, """{"error":{"code":"$code","message":"m"}}""")).let { "${it.state}: ${it.detail}" }
        assertEquals("not-enabled: MissingSubscriptionRegistration: m", state(409, "MissingSubscriptionRegistration"))
        assertEquals("denied: AuthorizationFailed: m", state(400, "AuthorizationFailed"))
        // A 401 keeps the ARM code in the detail, after the same fixed sign-in prefix the Google
        // case uses.
        assertEquals("failed: The sign-in was refused: ExpiredAuthenticationToken: m", state(401, "ExpiredAuthenticationToken"))
    }

    @Test
    fun `a role that reads only some services is denied the others, service by service`() {
        // Signs in with one subscription ref and then connects to another. The access check is
        // expected to report 2 services allowed and 11 denied, and to keep Azure's refusal text
        // for the SQL servers read.
        run("""cloud.signIn {"request":{"provider":"azure","ref":"a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d"}}""")
        val id = connect("""{"provider":"azure","ref":"b2c3d4e5-6f7a-4b8c-9d0e-1f2a3b4c5d6e"}""")
        val access = run("""cloud_check_access {"connection":"$id"}""")
        assertTrue("Access: allowed 2; denied 11" in access && "does not have authorization to perform action 'Microsoft.Sql/servers/read'" in access, access)
    }

    @Test
    fun `a sign-in without a token, a missing key file and wrong service-principal keys are refused`() {
        // Refusals print as "error <status>: <text>": 401 when a sign-in gives no token or is
        // refused, 400 when the request itself fails a check.
        assertEquals("error 401: Google Cloud did not give this sign-in a token. Sign in to Google Cloud again.", run("""cloud.connect {"request":{"provider":"gcp","ref":"gcloud:data"}}"""))
        assertEquals("error 400: There is no key file at ~/keys/none.json.", run("""cloud.connect {"request":{"provider":"gcp","keys":{"keyFile":"~/keys/none.json"}}}"""))
        // A tenant id and client id without a secret; the next case adds a wrong secret and
        // expects Azure's own refusal text under a 401.
        val keys = """"tenantId":"8d1c3a52-6f0e-4b7a-9c21-3e5f7a9b1d04","clientId":"c0ffee00-1234-4abc-9def-0123456789ab""""
        assertEquals("error 400: A service principal needs a tenant id, a client id and a client secret.", run("""cloud.connect {"request":{"provider":"azure","keys":{$keys}}}"""))
        assertEquals(
            "error 401: Azure refused the service principal: AADSTS7000215: Invalid client secret provided.",
            run("""cloud.connect {"request":{"provider":"azure","keys":{$keys,"clientSecret":"wrong"}}}"""),
        )
    }

    @Test
    fun `with no project or subscription on the form, the sign-in or the folder, connecting is refused`() {
        // A separate program over two empty temp folders, in place of the home's project folder,
        // so neither a project nor a subscription can be taken from the folder. The local run
        // shadows the class's run so that commands go to this program, and use closes it at the
        // end.
        CloudProgram(Files.createTempDirectory("bare"), Files.createTempDirectory("data"), CloudEnvironment(hosts.env)).use { bare ->
            fun run(line: String) = hosts.run(bare, line).joinToString("\n")
            assertEquals("error 400: Say which project to read.", run("""cloud.connect {"request":{"provider":"gcp","keys":{"keyFile":"~/keys/shop-prod-reader.json"}}}"""))
            assertEquals("error 400: Say which subscription to read.", run("""cloud.connect {"request":{"provider":"azure","keys":{"tenantId":"t","clientId":"c","clientSecret":"s"}}}"""))
        }
    }

    @Test
    fun `an Azure read needs its api-version, a raw Azure metric its namespace, and Azure has no logs`() {
        // Connects by subscription ref alone. Each check below searches the printed answer for a
        // phrase.
        val id = connect("""{"provider":"azure","ref":"a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d"}""")
        assertTrue("needs its api-version" in run("""cloud_read {"connection":"$id","path":"/subscriptions/a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d/resourcegroups"}"""))
        assertTrue("needs its resource type as namespace" in run("""show_cloud_metrics {"connection":"$id","metric":"Requests"}"""))
        // With the namespace, statistic and time span given, the metric is expected once per site,
        // with both sites named.
        val raw = run("""show_cloud_metrics {"connection":"$id","metric":"Requests","namespace":"Microsoft.Web/sites","stat":"Total","last":"30m"}""")
        assertTrue("Requests of shop-api" in raw && "Requests of shop-admin" in raw, raw)
        assertTrue("can't read logs through Azure" in run("""show_cloud_logs {"connection":"$id"}"""))
    }
}

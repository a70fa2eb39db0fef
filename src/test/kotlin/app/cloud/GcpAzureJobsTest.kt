/*
 * Runs the Google Cloud and Azure tool commands through StubHosts, the same way as the board
 * tests, and checks that fragments of their answers appear. run joins the output lines with
 * newlines, so assertHas can search one string. connect returns a connection id for the
 * cloud_check_access, cloud_inventory, cloud_read and metrics commands to use. Some steps depend
 * on earlier ones within a test: a sign-in changes what cloud_sign_ins lists next, and a paged
 * read hands its next token to the following call.
 */
package app.cloud

import com.altatix.client.Json
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue

/** Each Google Cloud and Azure job, run as the start runs it, against the stand-ins. */
class GcpAzureJobsTest {
    private val hosts = StubHosts()
    private val program = hosts.program()

    @AfterTest
    fun close() {
        program.close()
        hosts.close()
    }

    private fun run(line: String): String = hosts.run(program, line).joinToString("\n")

    private fun connect(request: String): String = hosts.connect(program, request)

    /**
     * On failure it names the missing fragment and prints the whole text.
     */
    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue(it in text, "no «$it» in $text") }

    @Test
    fun `cloud_sign_ins lists the gcloud configurations, ADC and the az subscriptions beside the folder's clues`() {
        // Each sign-in is listed with its ref in backticks and its tool, project or subscription,
        // principal, region and session. Clues from the folder's terraform files follow, with file
        // and line.
        assertHas(
            run("cloud_sign_ins {}"),
            "gcp `gcloud:default` (ana@example.com (active)): gcloud, Google Cloud project shop-prod, as ana@example.com, region europe-west1, session unknown",
            "gcp `gcloud:data` (bob@example.com · data): gcloud, Google Cloud project shop-data, as bob@example.com, session none",
            "gcp `adc` (Application Default Credentials): adc, Google Cloud project shop-prod",
            "azure `a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d` (Shop Production (default)): az, Azure subscription a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d, as dev@contoso.com",
            """gcp project: project = \"shop-prod\" (google.tf:10)""",
            """azure subscription: subscription_id = \"a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d\" (azure.tf:4)""",
        )
    }

    @Test
    fun `show_cloud_sign_in and signIn run gcloud auth login in the sign-in's own configuration, and the ADC login`() {
        // The card's command logs in with the sign-in's own gcloud configuration, here data.
        assertHas(run("""show_cloud_sign_in {"provider":"gcp","ref":"gcloud:data","why":"bob reads shop-data"}"""), "a card to run `gcloud auth login bob@example.com --configuration=data`")
        assertHas(run("""cloud.signIn {"request":{"provider":"gcp","ref":"gcloud:data"}}"""), """"signedIn":true""", """"principal":"bob@example.com","region":null,"session":"unknown"""")
        // After signIn, the data configuration's session changes from none to unknown.
        assertHas(run("cloud_sign_ins {}"), "gcp `gcloud:default` (ana@example.com (active))", "gcp `gcloud:data` (bob@example.com · data): gcloud, Google Cloud project shop-data, as bob@example.com, session unknown")
        assertHas(run("""cloud.signIn {"request":{"provider":"gcp","ref":"adc"}}"""), """"signedIn":true,"command":"gcloud auth application-default login"""")
    }

    @Test
    fun `signIn runs az login, which keeps every subscription ARM lists for the person`() {
        // The staging subscription is not listed before az login.
        assertTrue("Shop Staging" !in run("cloud_sign_ins {}"))
        // az login runs against the tenant of the chosen subscription.
        assertHas(run("""cloud.signIn {"request":{"provider":"azure","ref":"a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d"}}"""), """"signedIn":true,"command":"az login --tenant 8d1c3a52-6f0e-4b7a-9c21-3e5f7a9b1d04"""")
        // After login, the further subscriptions the account can see are listed too.
        assertHas(run("cloud_sign_ins {}"), "azure `b2c3d4e5-6f7a-4b8c-9d0e-1f2a3b4c5d6e` (Shop Staging): az")
    }

    @Test
    fun `show_cloud_connect and connect reach a project through gcloud, ADC and a service-account key`() {
        assertHas(run("""show_cloud_connect {"provider":"gcp","ref":"gcloud:default","name":"Shop prod","why":"the folder names shop-prod"}"""), """"account":"shop-prod","accountNoun":"Google Cloud project","principal":"ana@example.com"""")
        assertHas(run("""cloud.connect {"request":{"provider":"gcp","ref":"gcloud:default","name":"Shop prod"}}"""), """"regions":["europe-west1"],"scope":"shop-prod"""", """"accountName":"Shop prod","principal":"ana@example.com"""")
        assertHas(run("""cloud.connect {"request":{"provider":"gcp","ref":"adc"}}"""), """"accountName":"Shop prod","principal":"ana@example.com"""")
        // A key file connects as a service account, whose email becomes the principal.
        assertHas(run("""cloud.connect {"request":{"provider":"gcp","keys":{"keyFile":"~/keys/shop-prod-reader.json"}}}"""), """"kind":"service-account"""", """"principal":"reader@shop-prod.iam.gserviceaccount.com"""")
    }

    @Test
    fun `show_cloud_connect and connect reach a subscription through az and a service principal`() {
        assertHas(run("""show_cloud_connect {"provider":"azure","ref":"a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d","name":"Shop","why":"the folder's subscription"}"""), """"accountNoun":"Azure subscription","principal":"dev@contoso.com"""")
        assertHas(run("""cloud.connect {"request":{"provider":"azure","ref":"a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d"}}"""), """"accountName":"Shop Production","principal":"dev@contoso.com"""")
        val keys = """{"tenantId":"8d1c3a52-6f0e-4b7a-9c21-3e5f7a9b1d04","clientId":"c0ffee00-1234-4abc-9def-0123456789ab","clientSecret":"stub-secret-1"}"""
        // With a service principal, the clientId becomes the principal.
        assertHas(run("""cloud.connect {"request":{"provider":"azure","keys":$keys}}"""), """"kind":"service-principal"""", """"accountName":"Shop Production","principal":"c0ffee00-1234-4abc-9def-0123456789ab"""")
    }

    @Test
    fun `cloud_check_access, cloud_inventory and cloud_read read a Google Cloud project`() {
        val id = connect("""{"provider":"gcp","ref":"gcloud:default"}""")
        // APIs that are not enabled are counted apart from allowed ones and shown with their
        // reason.
        assertHas(run("""cloud_check_access {"connection":"$id"}"""), "Access: allowed 10; not-enabled 2", "not-enabled: Firestore (firestore API has not been used in project 412345678901")
        assertHas(run("""cloud_inventory {"connection":"$id"}"""), "Cloud Run in europe-west1: 3", "Cloud SQL `shop-db` (RUNNABLE) in europe-west1: size db-custom-2-7680", "`run.googleapis.com%2Fstderr`")
        assertHas(run("""cloud_read {"connection":"$id","path":"/v1/projects"}"""), "GET cloudresourcemanager/v1/projects", """\"projectId\":\"shop-data\"""")
        // A full URL outside Google Cloud's APIs is refused.
        assertHas(run("""cloud_read {"connection":"$id","path":"https://example.com/v1/projects"}"""), "error tool: Only Google Cloud's own APIs")
    }

    @Test
    fun `cloud_check_access, cloud_inventory and cloud_read read an Azure subscription`() {
        val id = connect("""{"provider":"azure","ref":"a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d"}""")
        assertHas(run("""cloud_check_access {"connection":"$id"}"""), "Access: allowed 12; not-enabled 1", "Container Apps (MissingSubscriptionRegistration")
        assertHas(run("""cloud_inventory {"connection":"$id"}"""), "App Service and Functions: 2", "`shop-pg` (Ready) in westeurope")
        // %24top=1 is OData's `$top`, URL-encoded, which limits the page to one site so that a
        // next token is returned.
        val path = "/subscriptions/a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d/providers/Microsoft.Web/sites?api-version=2023-12-01&%24top=1"
        val first = Json.mapper.readTree(run("""cloud_read {"connection":"$id","path":"$path"}""")).get("text").asString()
        // The next token is taken from the text between `next = "` and the following quote.
        val next = first.substringAfter("next = \"").substringBefore('"')
        assertHas(first, "shop-api")
        assertHas(run("""cloud_read {"connection":"$id","path":"$path","next":"$next"}"""), "shop-admin")
        assertHas(run("""cloud_read {"connection":"$id","path":"https://graph.microsoft.com/v1.0/users"}"""), "error tool: Only Azure Resource Manager")
        val site = "/subscriptions/a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d/resourceGroups/shop-prod/providers/Microsoft.Web/sites/shop-api"
        // Azure connections cannot be browsed; the refusal names the connection.
        assertHas(run("""cloud_browse {"connection":"$id","service":"Microsoft.Web/sites","kind":"web app","id":"$site"}"""), "error tool: Shop Production (default) is a Azure connection, and this app can't browse")
    }

    @Test
    fun `show_cloud_metrics charts Cloud Monitoring series per Cloud Run service`() {
        val id = connect("""{"provider":"gcp","ref":"gcloud:default"}""")
        // The load group charts each resource's series; a signal with nothing reporting it is
        // listed under "No line for".
        assertHas(
            run("""show_cloud_metrics {"connection":"$id","group":"load","last":"1h"}"""),
            "Instances (Average) of api: 2–4 instances", "CPU utilization (Average) of shop-prod:shop-db: 31–58.0 %",
            "No line for: sql.memory_pct: nothing in project shop-prod reports it",
        )
    }

    @Test
    fun `show_cloud_metrics charts Azure Monitor series per resource`() {
        val id = connect("""{"provider":"azure","ref":"a1b2c3d4-5e6f-4a7b-8c9d-0e1f2a3b4c5d"}""")
        assertHas(
            run("""show_cloud_metrics {"connection":"$id","group":"load","last":"1h"}"""),
            "CPU utilization (Average) of shop-pg: 34.5–62.5 %", "Server load (Maximum) of shop-cache: 8–12 %", "[westeurope]",
            "mysql.cpu_pct: no Microsoft.DBforMySQL/flexibleServers in subscription",
        )
    }

    @Test
    fun `show_cloud_logs reads the Cloud Logging entries of the window, narrowed by a phrase`() {
        val id = connect("""{"provider":"gcp","ref":"gcloud:default"}""")
        // Log lines are counted by level, and numbers in messages are masked as `<n>`.
        assertHas(run("""show_cloud_logs {"connection":"$id","last":"1h"}"""), "6 lines (error 2, warn 1, info 3)", "[warn] slow query on orders: <n> ms")
        // The text filter narrows the 2h read to the matching error lines.
        assertHas(run("""show_cloud_logs {"connection":"$id","last":"2h","text":"timeout"}"""), "2 lines (error 2)", "db pool exhausted")
    }
}

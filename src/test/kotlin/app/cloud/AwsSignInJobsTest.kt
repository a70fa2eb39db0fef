package app.cloud

import com.altatix.client.Json
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** AWS sign-ins, connections and access, through the program against the stand-ins (stubs/). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AwsSignInJobsTest {
    private val hosts = StubHosts()
    private lateinit var program: CloudProgram

    @BeforeTest
    fun openProgram() {
        program = hosts.program()
    }

    @AfterTest
    fun closeProgram() = program.close()

    @AfterAll
    fun closeHosts() = hosts.close()

    private fun run(line: String): String = hosts.run(program, line).single()

    private fun text(line: String): String = Json.mapper.readTree(run(line)).get("text").asString()

    private fun connect(request: String): String = hosts.connect(program, request)

    @Test
    fun `cloud_sign_ins ranks the SSO profile the folder names first, with the folder's clues`() {
        val text = text("cloud_sign_ins {}")
        val first = text.lines()[1]
        assertTrue(first.startsWith("- aws `shop-sso`") && ".envrc:2 names this profile" in first && "its role only reads" in first, first)
        assertContains(text, "- aws state: state in s3://tf-state-731894216075 (infra/app/main.tf:4)")
        assertContains(text, "- aws role: assumes arn:aws:iam::731894216075:role/deploy (.github/workflows/deploy.yml:15)")
        assertContains(text, "Suggested: shop-sso")
        assertContains(text, "aws yes")
    }

    @Test
    fun `show_cloud_sign_in proposes the login and its click runs the CLI, leaving a live session`() {
        assertContains(run("""show_cloud_sign_in {"provider": "aws", "ref": "shop-sso", "why": "the folder names it"}"""), "\"command\":\"aws sso login --profile shop-sso\"")
        val answer = Json.mapper.readTree(run("""cloud.signIn {"request": {"provider": "aws", "ref": "shop-sso"}}"""))
        assertEquals(true, answer.get("signedIn").asBoolean())
        assertEquals("live", answer.get("signIn").get("session").asString())
        assertEquals("error 400: shop-dev is not signed in with a command: it uses keys.", run("""cloud.signIn {"request": {"provider": "aws", "ref": "shop-dev"}}"""))
        assertContains(run("""cloud.listActivity {"limit": 1}"""), "\"operation\":\"aws sso login --profile shop-sso\"")
    }

    @Test
    fun `cloud connect takes the identity from AWS with a profile and with keys, and refuses what is wrong`() {
        assertContains(run("""show_cloud_connect {"provider": "aws", "ref": "shop-dev", "name": "Shop dev", "why": "keys"}"""), "\"type\":\"cloud_connect\"")
        val byProfile = run("""cloud.connect {"request": {"provider": "aws", "ref": "shop-dev", "regions": ["us-east-1"]}}""")
        assertContains(byProfile, "\"principal\":\"arn:aws:iam::731894216075:user/dev-ci\"")
        val keys = """{"accessKeyId": "AKIA5STANDINOPS00002", "secretAccessKey": "wJalrXUtnFEMI/K7MDENG/bPxRfiCYSTANDIN002"}"""
        val byKeys = run("""cloud.connect {"request": {"provider": "aws", "keys": $keys, "regions": ["eu-west-1"]}}""")
        assertTrue("\"principal\":\"arn:aws:iam::731894216075:user/ops-readonly\"" in byKeys && "\"keysHint\":\"…0002\"" in byKeys, byKeys)
        // A key file that can't be read fails the next save and keeps its keys.
        val keyFile = program.dataDir.resolve("cloud-credentials.json")
        Files.writeString(keyFile, Files.readString(keyFile).dropLast(1))
        assertTrue(run("""cloud.connect {"request": {"provider": "aws", "keys": {"accessKeyId": "AKIA5STANDINDEV00001", "secretAccessKey": "wJalrXUtnFEMI/K7MDENG/bPxRfiCYSTANDIN001"}, "regions": ["us-east-1"]}}""").startsWith("error"))
        assertContains(Files.readString(keyFile), "AKIA5STANDINOPS00002")
        assertEquals("error 404: No AWS sign-in named nope on this machine.", run("""cloud.connect {"request": {"provider": "aws", "ref": "nope"}}"""))
        assertContains(run("""cloud.connect {"request": {"provider": "aws", "ref": "old-deploy"}}"""), "error 401: AWS refused the credentials of old-deploy: ExpiredToken")
    }

    @Test
    fun `the access check runs every probe and shows what the data denies`() {
        val id = connect("""{"provider": "aws", "ref": "shop-readonly", "name": "Shop ops", "regions": ["eu-west-1"]}""")
        assertContains(text("cloud_connections {}"), "`$id` Shop ops (aws, keys): acts as arn:aws:iam::731894216075:user/ops-readonly")
        val check = Json.mapper.readTree(run("""cloud_check_access {"connection": "$id"}"""))
        assertEquals("33 of 37 allowed", check.get("summary").asString())
        assertContains(check.get("text").asString(), "denied: SQS in eu-west-1 (AccessDeniedException: User: arn:aws:iam::731894216075:user/ops-readonly is not authorized to perform: sqs:ListQueues")
        val stored = run("""cloud.getConnection {"id": "$id"}""")
        assertContains(stored, """{"service":"kms","label":"KMS","operation":"kms:ListAliases","region":"eu-west-1","state":"denied"""")
    }

    @Test
    fun `removing a connection answers the rest, and the activity keeps its calls`() {
        val kept = connect("""{"provider": "aws", "ref": "shop-dev", "regions": ["us-east-1"]}""")
        val gone = connect("""{"provider": "aws", "ref": "shop-readonly", "regions": ["us-east-1"]}""")
        val rest = Json.mapper.readTree(run("""cloud.removeConnection {"id": "$gone"}"""))
        assertEquals(listOf(kept), (0 until rest.size()).map { rest.get(it).get("id").asString() })
        val activity = Json.mapper.readTree(run("""cloud.listActivity {"limit": 2}"""))
        assertEquals(listOf(gone, kept), (0 until activity.size()).map { activity.get(it).get("connectionId").asString() })
        assertTrue((0 until activity.size()).map { activity.get(it) }.all { it.get("operation").asString() == "sts:GetCallerIdentity" && it.get("askedBy").asString() == "connect" })
    }
}

package app.cloud

import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.keys.CloudKeyStore
import com.altatix.cloud.store.StoredConnection
import com.altatix.sqlite.SqliteDatabase
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The rules the AWS sign-in jobs rest on: ranking, the region check, closing sessions, clue scanning, key checks. */
class AwsSignInRulesTest {
    private fun profile(ref: String, session: String, account: String? = null, principal: String? = null, region: String? = null) =
        CloudProfileResponse("aws", ref, ref, "keys", account, principal, region, session)

    @Test
    fun `ranking scores what the folder names, and only signed-in or read-only profiles are matched`() {
        val clues = listOf(
            CloudClueResponse("aws", "account", "an ARN", "main.tf", 3, account = "111122223333"),
            CloudClueResponse("aws", "profile", "AWS_PROFILE=named", ".envrc", 1, profile = "named"),
            CloudClueResponse("aws", "region", "region", "main.tf", 4, region = "eu-west-1"),
        )
        val ranked = ProfileRanker.rank(
            listOf(
                profile("other", "live"),
                profile("named", "expired", account = "111122223333", region = "eu-west-1"),
                profile("reader", "none", principal = "ReadOnlyAccess", region = "eu-west-1"),
                profile("picked", "live"),
            ),
            clues,
            mapOf("AWS_PROFILE" to "picked"),
        )
        assertEquals(listOf("picked" to 3, "reader" to 2, "other" to 1, "named" to 0), ranked.map { it.ref to it.match })
        assertEquals(listOf("reaches account 111122223333 that main.tf:3 names", ".envrc:1 names this profile", "its region eu-west-1 is the folder's"), ranked.last().because)
        assertEquals(listOf("picked"), ProfileRanker.authedProfileRefs(ranked))
    }

    @Test
    fun `region names are lowercase words joined by hyphens, and a call's session closes however the call ends`() = runBlocking {
        val dir = Files.createTempDirectory("region")
        val service = ConnectionCalls(ConnectionStore(SqliteDatabase.open(dir.resolve("cloud.db"), CloudSchema.schema)), CloudKeyStore(dir.resolve("keys.json")), emptyMap()) { 0L }
        val check = service::checkRegion
        listOf("us-east-1", "europe-west1", "eastus2").forEach(check)
        listOf("US-EAST-1", "us-", "1us-east", "us east 1").forEach { assertFailsWith<ApiStatusException> { check(it) } }
        // A call cancelled while it works still closes its session.
        val closed = CompletableDeferred<Unit>()
        val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CloudSession::class.java)) { _, method, _ -> if (method.name == "close") closed.complete(Unit); null } as CloudSession
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CloudProvider::class.java)) { _, _, _ -> session } as CloudProvider
        val working = CompletableDeferred<Unit>()
        val call = launch { service.runWithKeys(provider, StoredConnection("c", "c", "aws", "c", "keys", connectedAt = 0L), null) { working.complete(Unit); awaitCancellation() } }
        working.await()
        call.cancelAndJoin()
        assertTrue(closed.isCompleted)
    }

    @Test
    fun `the clue scan reads Terraform, env and CI files, and skips secrets' values, interpolations and tool folders`() {
        val root = Files.createTempDirectory("clues")
        Files.writeString(root.resolve(".envrc"), "export AWS_SECRET_ACCESS_KEY=abc\nexport AWS_REGION=\$REGION\nAWS_PROFILE='ops'\n")
        Files.createDirectories(root.resolve(".github/workflows"))
        Files.writeString(root.resolve(".github/workflows/ci.yml"), "aws-region: \${{ vars.REGION }}\naws-region: ap-southeast-2\n")
        Files.createDirectories(root.resolve(".terraform"))
        Files.writeString(root.resolve(".terraform/x.tf"), "provider \"aws\" {\n  region = \"us-west-2\"\n}\n")
        Files.writeString(root.resolve("main.tf"), "provider \"aws\" {\n  profile = \"ops\"\n}\n")
        val clues = ClueScanner.scan(root, listOf(AwsClueProvider)).map { "${it.kind} ${it.summary} ${it.file}:${it.line}" }
        assertEquals(
            listOf(
                "secret-name AWS_SECRET_ACCESS_KEY is set here .envrc:1",
                "profile AWS_PROFILE=ops .envrc:3",
                "region aws-region: ap-southeast-2 .github/workflows/ci.yml:2",
                "profile profile = \"ops\" main.tf:2",
            ),
            clues,
        )
    }

    @Test
    fun `AWS keys are checked for shape only`() {
        val aws = AwsProvider(CloudEnvironment(emptyMap()))
        val secret = "s".repeat(40)
        assertEquals("AKIAABCDEFGHIJKLMNOP", aws.loadKeys(CloudKeysRequest(" AKIAABCDEFGHIJKLMNOP ", secret)).accessKeyId)
        assertEquals("ASIAABCDEFGHIJKLMNOP", aws.loadKeys(CloudKeysRequest("ASIAABCDEFGHIJKLMNOP", secret)).accessKeyId)
        listOf(CloudKeysRequest("AKIDABCDEFGHIJKLMNOP", secret), CloudKeysRequest("AKIAabcdefghijklmnop", secret), CloudKeysRequest("AKIAABCDEFGHIJKLMNOP", "short"), CloudKeysRequest())
            .forEach { assertEquals(400, assertFailsWith<ApiStatusException> { aws.loadKeys(it) }.statusCode) }
    }

    @Test
    fun `an SSO token's expiry is read by the session's hash, UTC suffix allowed`() {
        val dir = Files.createTempDirectory("sso")
        Files.writeString(dir.resolve(SsoTokenCache.sha1Hex("https://x/start") + ".json"), """{"expiresAt": "2030-01-01T00:00:00UTC"}""")
        assertEquals(1893456000000, SsoTokenCache(dir).findExpiry("shop", "https://x/start"))
        assertNull(SsoTokenCache(dir).findExpiry("other", null))
    }
}

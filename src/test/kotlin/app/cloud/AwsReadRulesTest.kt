package app.cloud

import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.terraform.StateParser
import java.net.URI
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider
import software.amazon.awssdk.awscore.exception.AwsErrorDetails
import software.amazon.awssdk.awscore.exception.AwsServiceException
import software.amazon.awssdk.core.exception.SdkClientException
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient

/** The rules the AWS reads rest on: OperationPolicy, paging tokens, error codes, redaction, metric summaries and breakdown parts, log shapes. */
class AwsReadRulesTest {
    @Test
    fun `the operation policy lets reads through and refuses writes, secrets, STS and unknown services`() {
        assertNull(OperationPolicy.refusal("rds", "DescribeDBInstances"))
        assertNull(OperationPolicy.refusal("sts", "GetCallerIdentity"))
        assertTrue(OperationPolicy.refusal("rds", "DeleteDBInstance")!!.contains("is not a read"))
        assertTrue(OperationPolicy.refusal("secretsmanager", "GetSecretValue")!!.contains("returns a secret"))
        assertTrue(OperationPolicy.refusal("s3", "GetObject")!!.contains("returns a secret"))
        assertTrue(OperationPolicy.refusal("sts", "GetSessionToken")!!.startsWith("Of STS"))
        assertTrue(OperationPolicy.refusal("rds", "describe_db_instances")!!.contains("PascalCase"))
        assertTrue(OperationPolicy.refusal("lightsail", "GetInstances")!!.contains("not lightsail"))
    }

    @Test
    fun `a logs page token that no page gave is refused before any call`() {
        // The endpoint is never reached: the token is read first.
        val client = CloudWatchLogsClient.builder().region(Region.US_EAST_1).endpointOverride(URI.create("http://127.0.0.1:9"))
            .credentialsProvider(AnonymousCredentialsProvider.create()).build()
        val query = LogsQuery(listOf("/ecs/web"), from = Instant.EPOCH, to = Instant.now(), limit = 10, next = "not a token")
        val failure = assertFailsWith<CodedException> { LogsReader.query(client, query) {} }
        assertEquals(400, failure.code)
        assertFailsWith<CodedException> { LogsReader.query(client, query.copy(groups = emptyList(), next = null)) {} }
    }

    @Test
    fun `AWS failures map to the codes the reads act on`() {
        fun aws(code: String, status: Int) = AwsServiceException.builder().statusCode(status)
            .awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage("no").build()).build()
        assertEquals(403, AwsErrorMapper.toHttpFailure(aws("AccessDeniedException", 400)).code)
        assertEquals(409, AwsErrorMapper.toHttpFailure(aws("OptInRequired", 400)).code)
        assertEquals(502, AwsErrorMapper.toHttpFailure(aws("ThrottlingException", 400)).code)
        // An expired sign-in asks for a new one.
        assertEquals(401, AwsErrorMapper.toHttpFailure(aws("ExpiredTokenException", 400)).code)
        assertEquals(401, AwsErrorMapper.toHttpFailure(SdkClientException.create("The SSO session associated with this profile has expired")).code)
    }

    @Test
    fun `state secrets are hidden by marking, by name and by shape, and secret names stay listable`() {
        val state = """{"version": 4, "serial": 3, "outputs": {"pw": {"value": "p4ss", "sensitive": true}, "url": {"value": "https://x"}},
            "resources": [{"mode": "managed", "type": "aws_db_instance", "name": "db", "instances": [{"attributes":
            {"id": "db-1", "password": "p4ss", "master": "m", "key_id": "AKIAIOSFODNN7EXAMPLE", "tags": {"api_key": "k"}},
            "sensitive_attributes": [[{"type": "get_attr", "value": "master"}]]}]}]}"""
        val parsed = StateParser.parse(state)
        val attributes = parsed.resources.single().instances.single().attributes
        assertEquals("db-1", attributes["id"])
        listOf("password", "master", "key_id").forEach { assertEquals("‹hidden›", attributes[it], it) }
        assertEquals("""{"api_key":"‹hidden›"}""", attributes["tags"])
        assertEquals(5, parsed.hidden)
        assertFailsWith<ApiStatusException> { StateParser.parse("""{"version": 3}""") }

        val hidden = mutableListOf<String>()
        val listing = SecretRedactor.redactValue(mapOf("SecretList" to listOf(mapOf("Name" to "prod/db", "SecretString" to "s"))), hidden)
        assertEquals(mapOf("SecretList" to listOf(mapOf("Name" to "prod/db", "SecretString" to "‹hidden›"))), listing)
        assertEquals(listOf("SecretList[0].SecretString"), hidden)
    }

    @Test
    fun `metric summaries total sums and range averages, against the day before`() {
        val invocations = SignalRegistry.findById("lambda.invocations")!!
        val cpu = SignalRegistry.findById("ec2.cpu_pct")!!
        val at = listOf(Instant.parse("2026-12-15T07:00:00Z").toEpochMilli(), Instant.parse("2026-12-15T07:05:00Z").toEpochMilli())
        assertEquals(
            "Invocations of f: 150 invocations in all (a day earlier 100, +50%); peak 100 per 5 min at Dec 15 07:05 UTC",
            MetricSummarizer.summarize(invocations, "f", at, listOf(50.0, 100.0), listOf(40.0, 60.0), 300),
        )
        assertEquals(
            "Invocations of f: 150 invocations in all (a day earlier none); peak 100 per 1 h at Dec 15 07:05 UTC",
            MetricSummarizer.summarize(invocations, "f", at, listOf(50.0, 100.0), listOf(0.0), 3600),
        )
        assertEquals(
            "CPU utilization (Average) of i-1: 20–40 %, average 30 (a day earlier 60 % average, -50%); highest at Dec 15 07:05 UTC",
            MetricSummarizer.summarize(cpu, "i-1", at, listOf(20.0, 40.0), listOf(60.0), 300),
        )
        assertEquals("CPU utilization of i-1: no points in the window.", MetricSummarizer.summarize(cpu, "i-1", emptyList(), emptyList(), emptyList(), 300))
    }

    @Test
    fun `a metrics breakdown never adds figures of different signals into one part`() {
        fun series(signal: String, resource: String, value: Double) =
            CloudSeriesResponse(signal, signal.uppercase(), resource, "r", "u", "Average", listOf(0L), listOf(value))
        val read = listOf(series("cpu", "db-1", 70.0), series("conns", "db-1", 40.0), series("cpu", "db-2", 5.0))
        assertEquals(mapOf("db-1 · CPU" to 70.0, "db-1 · CONNS" to 40.0, "db-2 · CPU" to 5.0), BreakdownReader.metricParts(read, "resource"))
        assertEquals(mapOf("CPU · db-1" to 70.0, "CONNS · db-1" to 40.0, "CPU · db-2" to 5.0), BreakdownReader.metricParts(read, "signal"))
    }

    @Test
    fun `log lines group into shapes, most first, and count by level`() {
        fun line(message: String) = CloudLogLineResponse(0, message, "g", LogAnalyzer.classifyLevel(message))
        val lines = listOf(
            line("ERROR Timeout after 5000ms (request 8812)"),
            line("INFO GET /health 200 3ms"),
            line("ERROR Timeout after 5000ms (request 9120)"),
            line("WARN slow query from 10.0.2.11:5432"),
        )
        val shapes = LogAnalyzer.toShapes(lines)
        assertEquals(listOf("ERROR Timeout after 5000ms (request <n>)", "WARN slow query from <ip>", "INFO GET /health <n> 3ms"), shapes.map { it.shape })
        assertEquals(listOf(2, 1, 1), shapes.map { it.count })
        assertEquals("ERROR Timeout after 5000ms (request 8812)", shapes.first().sample)
        assertEquals(mapOf("error" to 2, "warn" to 1, "info" to 1), LogAnalyzer.countByLevel(lines))
    }
}

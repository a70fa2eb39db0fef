package app.cloud

import com.altatix.client.Json
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

/**
 * Each AWS read job, run as the start runs it, against the AWS stand-in (stubs/aws/data: account
 * 731894216075, us-east-1 and eu-west-1) through a connection made with cloud.connect (profile shop-dev).
 */
class AwsReadJobsTest {
    private val hosts = StubHosts()
    private val program = hosts.program()
    private val connection =
        hosts.connect(program, """{"provider":"aws","ref":"shop-dev","regions":["us-east-1","eu-west-1"]}""")

    @AfterTest
    fun close() {
        program.close()
        hosts.close()
    }

    private fun run(line: String): List<String> = hosts.run(program, line.replace("\"C\"", "\"$connection\""))

    private fun json(line: String): JsonNode = Json.mapper.readTree(run(line).single())

    private fun text(line: String): String = json(line)["text"].asString()

    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue(it in text, "no <$it> in:\n$text") }

    /** The page token an answer offers with "call again with next = ...". */
    private fun next(text: String): String = Regex("next = \"([^\"]+)\"").find(text)!!.groupValues[1]

    @Test
    fun `cloud_inventory counts every service from the data, keeps a denied one's state, pages, and asks for a sign-in on a 401`() {
        assertHas(
            text("""cloud_inventory {}"""),
            "- VPC and EC2 in us-east-1: 4 (1 VPC, 3 EC2 instances); read with ec2:DescribeVpcs, ec2:DescribeInstances",
            "- SNS in us-east-1: 208 (208 topics); read with sns:ListTopics ×3",
            "- Secrets Manager in us-east-1: 3 (3 secrets)",
            "- SQS in eu-west-1: denied: AccessDeniedException",
            "Resources, page 1 of 2 (",
        )
        assertHas(text("""cloud_inventory {"service": "route53"}"""), "- Route 53: 2 (2 hosted zones)", "Route 53 hosted zone `internal.example.com.`")
        assertHas(text("""cloud_inventory {"page": 2}"""), "Resources, page 2 of 2", "SNS topic `tenant-206-events`")
        val rds = text("""cloud_inventory {"service": "rds", "region": "us-east-1"}""")
        assertHas(rds, "Read 1 service and region pair", "RDS in us-east-1: 4 (3 DB instances, 1 DB cluster)", "RDS DB instance `orders-db` (available)")
        // The keys of the profile are replaced by a session that has since expired.
        val credentials = hosts.home.resolve(".aws/credentials")
        credentials.toFile().writeText(credentials.toFile().readText().replace("AKIA5STANDINDEV00001", "ASIA5STANDINOLD00009"))
        assertHas(run("""cloud_inventory {"service": "ecs"}""").single(), "error tool: The sign-in has expired", "ExpiredToken", "propose show_cloud_sign_in")
    }

    @Test
    fun `cloud_browse opens each kind the browsers know, with next where the data has more`() {
        fun browse(service: String, kind: String, id: String, extra: String = "") =
            text("""cloud_browse {"service": "$service", "kind": "$kind", "id": "$id"$extra}""")
        val arn = "arn:aws:%s:us-east-1:731894216075:%s"
        val bucket = browse("s3", "bucket", "arn:aws:s3:::app-assets")
        assertHas(bucket, "- publicAccessBlock: 2 of 4 blocks on", "- folder `css/`", "- object `index.html`: size 35 B")
        assertHas(browse("s3", "bucket", "arn:aws:s3:::app-assets", """, "next": "${next(bucket)}""""), "- object `manifest.json`", "- object `robots.txt`")
        assertHas(browse("s3", "folder", "s3://app-assets/img/"), "Inside: 2 objects", "- object `banner.png`")
        assertHas(browse("rds", "DB instance", arn.format("rds", "db:orders-db")), "- engine: postgres 16.3", "- event `Multi-AZ instance failover completed`", "2 snapshots")
        assertHas(browse("ecs", "ECS cluster", arn.format("ecs", "cluster/prod")), "- ECS service `web` (degraded)", "tasks 1/2 running, 1 pending")
        assertHas(browse("ecs", "ECS service", arn.format("ecs", "service/prod/web")), "containers web: STOPPED (exit 137) OutOfMemoryError", "Inside: 3 tasks, 2 events")
        assertHas(browse("eks", "EKS cluster", arn.format("eks", "cluster/platform"), """, "name": "platform""""), "- node group `default` (ACTIVE): nodes 3 (2–5)", "add-on `vpc-cni` (DEGRADED)")
        assertHas(browse("elasticache", "replication group", "sessions", """, "name": "sessions""""), "- cache cluster `sessions-001` (available)", "role primary")
        assertHas(browse("sqs", "queue", "https://sqs.us-east-1.amazonaws.com/731894216075/orders-queue"), "- messages: 42", "- deadLetterQueue: orders-dlq", "role its dead-letter queue")
        assertHas(browse("elb", "load balancer", arn.format("elasticloadbalancing", "loadbalancer/app/web-alb/50dc")), "- target group `web-tg` (degraded)", "targets 1/2 healthy")
        assertHas(browse("ec2", "VPC", "vpc-0a11"), "- subnets: 2", "- security group `db`: description Postgres from web, inboundRules 2")
        assertHas(browse("ec2", "EC2 instance", "i-0web1"), "- instanceProfile: web", "- volume `web-1 root` (in-use): size 20 GiB", "device /dev/xvdf")
        assertHas(browse("lambda", "function", arn.format("lambda", "function:orders-handler"), """, "name": "orders-handler""""), "- trigger `orders-queue` (Enabled)", "- alias `live`: version 7")
        assertHas(browse("dynamodb", "table", "carts"), "- keys: cartId (hash)", "- index `by-user` (ACTIVE)", "- pointInTimeRecovery: ENABLED")
        val streams = browse("logs", "log group", arn.format("logs", "log-group:/aws/lambda/orders-handler:*"))
        assertHas(streams, "Inside: 4 log streams", "- log stream `2026/12/15/[\$LATEST]b2`")
        assertHas(browse("logs", "log group", arn.format("logs", "log-group:/aws/lambda/orders-handler:*"), """, "next": "${next(streams)}""""), "Inside: 2 log streams")
        assertHas(browse("route53", "hosted zone", "/hostedzone/Z0EXAMPLE1"), "- CNAME record `api.example.com.`", "More past these")
        assertHas(browse("ecr", "repository", arn.format("ecr", "repository/web")), "- image `42, latest` (COMPLETE)", "findings 1 high, 4 medium", "More past these")
    }

    @Test
    fun `cloud_read calls a read with parameters and a next page, and refuses a write`() {
        val first = text("""cloud_read {"service": "ec2", "operation": "DescribeInstances", "params": {"MaxResults": 2}}""")
        assertHas(first, "\"InstanceId\":\"i-0web1\"", "\"InstanceId\":\"i-0web2\"")
        assertHas(text("""cloud_read {"service": "ec2", "operation": "DescribeInstances", "params": {"MaxResults": 2}, "next": "${next(first)}"}"""), "\"InstanceId\":\"i-0batch\"")
        assertHas(run("""cloud_read {"service": "rds", "operation": "DeleteDBInstance"}""").single(), "error tool: DeleteDBInstance is not a read")
    }

    @Test
    fun `show_cloud_metrics draws signals with a baseline and a raw metric from the datapoints`() {
        assertHas(
            text("""show_cloud_metrics {"signals": ["ec2.cpu_pct"], "last": "1h"}"""),
            "2 series", "CPU utilization (Average) of i-0web1: 22.5–45.9 %", "of i-0web2: 61–93.4 %", "(a day earlier ", "Read with cloudwatch:ListMetrics ×2, cloudwatch:GetMetricData",
        )
        val baseline = json("""cloud.metrics {"request": {"connection": "C", "signals": ["lambda.invocations"], "resources": ["orders-handler"], "last": "1h", "baseline": true}}""")
        val series = baseline["series"].values().single()
        assertEquals(series["values"].size(), series["baselineValues"].size())
        assertHas(series["summary"].asString(), "Invocations of orders-handler: ", "invocations in all (a day earlier ")
        assertHas(
            text("""show_cloud_metrics {"namespace": "Shop", "metric": "CheckoutLatency", "stat": "Average", "dimensions": {"Stage": "prod"}, "last": "2h"}"""),
            "CheckoutLatency (Average) of prod: 180–640",
        )
    }

    @Test
    fun `show_cloud_logs filters groups by text over a window, counts levels and shapes, and pages with next`() {
        assertHas(
            text("""show_cloud_logs {"groups": ["/ecs/web"], "text": "Timeout", "last": "2h"}"""),
            "3 lines (error 3)", "- ×3 [error] ERROR Timeout calling orders-db after 5000ms (request <n>)",
        )
        val first = json("""show_cloud_logs {"groups": ["/aws/lambda/*", "/ecs/web"], "last": "2h"}""")
        assertHas(first["text"].asString(), "8 lines (error 3, warn 1, info 4)", "Read with logs:DescribeLogGroups, logs:FilterLogEvents ×3")
        val next = first["widget"]["data"]["next"].asString()
        assertHas(text("""show_cloud_logs {"groups": ["/aws/lambda/*", "/ecs/web"], "last": "2h", "next": "$next"}"""), "2 lines (error 1, info 1)", "INFO GET /cart <n> 41ms")
    }

    @Test
    fun `show_cloud_breakdown splits resources by kind and by a fact, a signal by resource and logs by level`() {
        assertHas(text("""show_cloud_breakdown {"of": "resources", "by": "kind", "service": "rds"}"""), "4 resources in 2 parts", "- DB instance: 3 (75%)")
        assertHas(text("""show_cloud_breakdown {"of": "resources", "by": "engine", "service": "rds"}"""), "- aurora-postgresql 15.4: 3 (75%)", "- postgres 16.3: 1 (25%)")
        assertHas(text("""show_cloud_breakdown {"of": "metrics", "by": "resource", "signals": ["ec2.cpu_pct"], "last": "1h"}"""), "- i-0web2: 7", "- i-0web1: 3")
        assertHas(text("""show_cloud_breakdown {"of": "logs", "by": "level", "groups": ["/ecs/web"], "last": "2h"}"""), "- error: 2 (50%)", "there are more")
    }

    @Test
    fun `cloud terraformState reads a local state and the S3 one, secrets hidden`() {
        val local = json("""cloud.terraformState {"request": {"root": "infra/network"}}""")
        assertEquals("infra/network/terraform.tfstate", local["source"].asString())
        assertEquals("‹hidden›", local["resources"][2]["instances"][0]["attributes"]["tunnel1_preshared_key"].asString())
        val s3 = json("""cloud.terraformState {"request": {"root": "infra/app"}}""")
        assertEquals("s3://tf-state-731894216075/prod/app/terraform.tfstate", s3["source"].asString())
        assertEquals(connection, s3["asConnection"].asString())
        assertEquals(57, s3["serial"].asInt())
        assertTrue("Pr0d-Passw0rd!" !in s3.toString() && "AKIAIOSFODNN7EXAMPLE" !in s3.toString())
        assertTrue(s3["hidden"].asInt() >= 4)
    }

    @Test
    fun `cloud xRayTraces lists trace summaries, traces and the service graph`() {
        val to = Instant.now()
        val window = """"connection": "C", "region": "us-east-1", "from": "${to.minusSeconds(3600)}", "to": "$to""""
        val page = json("""xray.fetchSummary {$window}""")
        assertEquals(2, page["ids"].size())
        val rest = json("""xray.fetchSummary {$window, "nextToken": "${page["nextToken"].asString()}"}""")
        assertEquals(listOf("1-6760a200-2c3d4e5f60718293a4b5c6d7"), rest["ids"].values().map { it.asString() })
        assertHas(run("""xray.fetchSummary {$window, "filter": "service(\"orders-db\")"}""").single(), """"ids":["1-6760a000-0a1b2c3d4e5f60718293a4b5"]""")
        val batch = json("""xray.fetchTraces {"connection": "C", "region": "us-east-1", "traceIds": ["1-6760a000-0a1b2c3d4e5f60718293a4b5", "1-0-missing"]}""")
        assertEquals(2, batch["traces"][0]["documents"].size())
        assertEquals("1-0-missing", batch["unprocessed"][0].asString())
        val services = json("""xray.listServices {$window}""").values().associate { it["name"].asString() to it["errors"].asLong() }
        assertEquals(mapOf("orders-db" to 10L, "orders-handler" to 4L, "web" to 50L), services)
    }

    @Test
    fun `secrets list names only from both stores and read one value, through the cloud and the secrets backends`() {
        assertEquals(listOf("aws-secrets-manager", "aws-parameter-store"), json("cloud.secretStores {}").values().map { it["id"].asString() })
        val names = json("""secrets.listSecrets {"store": "aws-secrets-manager", "prefix": "prod"}""")["entries"]
        assertEquals(listOf("prod/orders/db", "prod/stripe/key"), names.values().map { it["name"].asString() })
        assertTrue("s3cr3t" !in names.toString())
        val params = run("""cloud.scanSecrets {"storeId": "aws-parameter-store", "filter": "prod"}""")
        assertHas(params.last(), "\"name\":\"/prod/db/url\"", "parameter · SecureString")
        assertHas(params[params.size - 2], "2 names across 2 regions")
        val ref = """{"storeId": "aws-parameter-store", "name": "/prod/feature/checkout-v2", "account": "C", "region": "us-east-1"}"""
        assertEquals("\"on\"", run("""cloud.readSecret {"storeId": "aws-parameter-store", "ref": $ref}""").single())
        assertEquals(
            "\"{\\\"username\\\":\\\"orders\\\",\\\"password\\\":\\\"s3cr3t\\\"}\"",
            run("""secrets.readSecret {"store": "aws-secrets-manager", "ref": {"storeId": "aws-secrets-manager", "name": "prod/orders/db", "account": "C", "region": "us-east-1"}}""").single(),
        )
    }

    @Test
    fun `listHosts gives the SSM-managed EC2 hosts, exchangeSignIn the credentials for a tunnel`() {
        assertEquals(
            """[{"id":"i-0web1","name":"web-1","vpcId":"vpc-0a11","platform":"Amazon Linux","online":true},""" +
                """{"id":"i-0web2","name":"web-2","vpcId":"vpc-0a11","platform":"Amazon Linux","online":false}]""",
            run("""cloud.listHosts {"connectionId": "C", "region": "us-east-1"}""").single(),
        )
        val signIn = json("""cloud.exchangeSignIn {"connectionId": "C", "region": "eu-west-1", "target": "i-0web1"}""")
        assertEquals("AKIA5STANDINDEV00001", signIn["AWS_ACCESS_KEY_ID"].asString())
        assertEquals("eu-west-1", signIn["AWS_REGION"].asString())
    }

    @Test
    fun `listTags, prices, bill and pullUsage answer what the usage pull asks`() {
        val tags = json("""cloud.listTags {"connection": "C", "region": "us-east-1"}""")
        val db = tags.values().single { it["arn"].asString().endsWith(":db:orders-db") }
        assertEquals(mapOf("team" to "orders", "env" to "prod"), db["tags"].properties().associate { it.key to it.value.asString() })
        val prices = json(
            """cloud.prices {"connection": "C", "items": [{"service": "ec2", "region": "us-east-1", "size": "t3.small"},
            {"service": "rds", "region": "us-east-1", "size": "db.t3.medium", "engine": "PostgreSQL", "multiAz": true},
            {"service": "ec2", "region": "us-east-1", "size": "x9.huge"}]}""".replace("\n", " "),
        )
        assertEquals(listOf(0.0208, 0.146), prices.values().map { it.asDouble() })
        val bill = json("""cloud.bill {"connection": "C", "days": 30}""")
        assertEquals("USD", bill["currency"].asString())
        assertEquals(setOf(1.49, 3.5, 0.42), bill["days"].values().map { it["amount"].asDouble() }.toSet())
        assertHas(bill["calls"].toString(), "ce:GetCostAndUsage ×")
        val usage = json("""cloud.pullUsage {"connection": "C", "region": "us-east-1", "signals": ["ec2.cpu_pct"], "ids": ["i-0web2"], "days": 1}""")
        val series = usage.values().single()
        assertEquals("i-0web2", series["resource"].asString())
        assertTrue(series["values"].size() in 23..25 && series["values"].values().all { it.asDouble() in 61.0..93.4 })
    }
}

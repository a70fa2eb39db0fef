/*
 * Tests the usage commands against one shared instance. PER_CLASS makes the field initialisers run
 * once, so the connection and the 7-day pull exist before any test, and every test reads that same
 * pulled data. OrderAnnotation gives the clearing test Int.MAX_VALUE, placing it after the
 * unannotated tests. The other tests have no fixed order among themselves, so none may change what
 * another reads. @AfterAll closes the program and hosts once, at the end.
 */
package app.cloud

import com.altatix.client.Json
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import tools.jackson.databind.JsonNode

/**
 * Each usage job, run as the start runs it, against the AWS stand-in (account 731894216075, us-east-1):
 * one pull of 7 days is made first and the jobs read it; clearing runs last.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class UsageJobsTest {
    private val hosts = StubHosts()
    private val program = hosts.program()
    /**
     * Made at construction with static keys, one region and the account as scope. The id it
     * answers is passed by every later command.
     */
    private val connection =
        hosts.connect(
            program,
            """{"provider":"aws","keys":{"accessKeyId":"AKIA5STANDINDEV00001",""" +
                """"secretAccessKey":"wJalrXUtnFEMI/K7MDENG/bPxRfiCYSTANDIN001"},"regions":["us-east-1"],"scope":"731894216075","name":"shop"}""",
        )
    /**
     * Kept as text so that tests can start the same pull again.
     */
    private val pull = """usage.pullUsage {"request":{"days":7,"connection":"$connection"}}"""
    /**
     * The first pull runs here, at construction. Its answer holds the pulls and the findings the
     * first test checks.
     */
    private val pulled = json(pull)
    /**
     * The UTC date, from which the expected month-to-date sums and the bill ranges are derived.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)

    @AfterAll
    fun close() {
        program.close()
        hosts.close()
    }

    private fun run(line: String): List<String> = hosts.run(program, line)

    /**
     * Expects one printed line holding JSON.
     */
    private fun json(line: String): JsonNode = Json.mapper.readTree(run(line).single())

    /**
     * Takes the "text" field of a command's one-line JSON answer.
     */
    private fun text(line: String): String = json(line)["text"].asString()

    /**
     * Turns the rows into lists of text cells, with null for an SQL NULL.
     */
    private fun rows(node: JsonNode) = node["rows"].toList().map { row -> row.toList().map { if (it.isNull) null else it.asString() } }

    @Test
    fun `show_cloud_usage_pull proposes the pull and usage pullUsage pulls it, refusing a second while one runs`() {
        // The card only proposes a pull, echoing the connection's name and the 14 days; no pull
        // starts from it.
        val card = json("""show_cloud_usage_pull {"connection":"$connection","days":14,"why":"find idle databases"}""")["widget"]
        assertEquals(listOf("cloud_usage_pull", "shop", "14"), listOf(card["type"], card["data"]["connectionName"], card["data"]["days"]).map { it.asString() })
        val done = pulled["pulls"].single()
        assertEquals(listOf("done", "7"), listOf(done["state"].asString(), done["days"].asString()))
        // Each call is listed as "name ×count"; the count is cut off before comparing names.
        val calls = done["calls"].toList().map { it.asString().substringBefore(" ×") }
        for (call in listOf("rds:DescribeDBInstances", "ce:GetCostAndUsage", "ce:GetCostForecast")) assertTrue(call in calls, "$call in $calls")
        val findings = pulled["findings"].toList().associate { it["service"].asString() + " " + it["name"].asString() to it["rule"].asString() }
        assertEquals("ec2.stopped", findings["ec2 batch"])
        // Sized from the inventory, priced from the price list: m5.large at 0.096 USD an hour.
        assertEquals(0.096, pulled["findings"].toList().single { it["name"].asString() == "batch" }["hourlyUsd"].asDouble())
        assertEquals("rds.low-cpu", findings["rds analytics-2"])
        assertEquals("cache.low-load", findings["elasticache sessions"])
        assertEquals("sqs.no-messages", findings["sqs orders-dlq"])
        assertEquals("in-use", findings["rds orders-db"])

        // Fewer than 7 days is refused before the connection is looked up.
        assertEquals(listOf("error 400: Pull 7 to 90 days of usage."), run("""usage.pullUsage {"request":{"days":6}}"""))
        assertEquals(listOf("error 404: No connection nope."), run("""usage.pullUsage {"request":{"days":7,"connection":"nope"}}"""))

        // Starts a second pull on another thread, then polls getUsage every 5 ms until it reports
        // pulling. If that pull ends first, the test fails instead of polling forever.
        val first = CompletableFuture.supplyAsync { run(pull) }
        while (!json("usage.getUsage {}")["pulling"].asBoolean()) if (first.isDone) fail("The pull ended before a second was tried: ${first.get()}") else Thread.sleep(5)
        assertTrue("A pull is running now" in text("""show_cloud_usage_pull {"why":"again"}"""))
        // While that pull runs, the same pull is refused with 409, and the running one must still
        // end as done.
        assertEquals(listOf("error 409: A pull is already running; it says in the inbox when it is done."), run(pull))
        assertEquals("done", Json.mapper.readTree(first.get().single())["pulls"].single()["state"].asString())
    }

    @Test
    fun `cloud_usage and usage getUsage answer the pulls, the bill with its forecast and the findings`() {
        val bill = json("usage.getUsage {}")["bill"]
        // The stand-in's Cost Explorer charges RDS 3.50 a day since January.
        val rds = bill["byService"].toList().single { it["service"].asString() == "Amazon Relational Database Service" }
        // The expected RDS charge is 3.5 times the day of the month, counting today. On the 10th,
        // for example, that is 35.0.
        assertEquals(3.5 * today.dayOfMonth, rds["thisMonth"].asDouble(), 0.001)
        assertTrue(bill["forecast"].asDouble() > bill["monthToDate"].asDouble())
        val told = text("cloud_usage {}")
        assertTrue("shop (aws, account 731894216075): done, 7 days" in told, told)
        // take(7) keeps the year and month of the ISO date as the month the bill covers.
        assertTrue("Bill (USD, accounts 731894216075): ${today.toString().take(7)} so far" in told && ", forecast for the month " in told, told)
        assertTrue("- underused (medium) rds DB instance analytics-2 in us-east-1" in told, told)
        assertTrue("- stopped (high) ec2 EC2 instance batch in us-east-1 [`$connection`] (m5.large, \$70.1/month)" in told, told)
    }

    @Test
    fun `cloud_usage_sql and usage queryRows run a SELECT over tables and views, paged`() {
        val sizes = text("""cloud_usage_sql {"sql":"SELECT name, size, engine, owner FROM resource_info WHERE name LIKE 'analytics-%' ORDER BY name"}""")
        assertTrue("analytics-1 | db.r6g.large | aurora-postgresql 15.4 | analytics\nanalytics-2 | db.r6g.large" in sizes, sizes)
        val page = json("""usage.queryRows {"sql":"SELECT hour, cpu_pct FROM rds_metrics WHERE db_instance = 'orders-db' ORDER BY hour","page":1}""")
        // About one row per hour over 7 days, so 168 rows with room for one or two at the edges.
        assertTrue(page["total"].asInt() in 168..170, page.toString())
        // page 1 holds total − 100 rows, so pages count from 0 with 100 rows each: 168 rows leave
        // 68 here.
        assertEquals(page["total"].asInt() - 100, page["rows"].size())
        // Every hour of orders-handler carries its Errors figure, a signal that no usage target names.
        val errors = rows(json("""usage.queryRows {"sql":"SELECT COUNT(errors), COUNT(*) FROM lambda_metrics WHERE function_name = 'orders-handler'","page":0}""")).single()
        // COUNT(errors) equal to COUNT(*) means no hour has a null Errors value.
        assertEquals(errors[1], errors[0])
    }

    @Test
    fun `make_usage_dashboard runs every card first, then hands the dashboard to the maker`() {
        val cpu = """{"title":"CPU","sql":"SELECT hour, db_instance, cpu_pct FROM rds_metrics","kind":"line","x":"hour","y":["cpu_pct"],"series":"db_instance"}"""
        val made = text("""make_usage_dashboard {"title":"Databases","cards":[$cpu]}""")
        // The dashboard id is the first backquoted text in the answer.
        val id = Regex("`([^`]+)`").find(made)!!.groupValues[1]
        assertTrue(made.startsWith("Made dashboard \"Databases\" (`$id`) with 1 cards: CPU ("), made)
        // The dashboard is saved as dashboards/<id>.json in the program's data folder.
        val saved = Json.mapper.readTree(Files.readString(program.dataDir.resolve("dashboards/$id.json")))
        assertEquals(listOf("Databases", "SELECT hour, db_instance, cpu_pct FROM rds_metrics"), listOf(saved["title"].asString(), saved["cards"][0]["sql"].asString()))
        // One card answering no rows makes the whole dashboard fail with an "error tool" line,
        // even beside a valid card.
        assertEquals(
            listOf("error tool: Card \"None\" answers no rows. (check the names with cloud_usage_sql, or leave it out.)"),
            run("""make_usage_dashboard {"title":"X","cards":[$cpu,{"title":"None","sql":"SELECT * FROM findings WHERE verdict = 'gone'","kind":"table"}]}"""),
        )
        // A y column that the card's SQL does not answer is refused, with the columns it does
        // answer named.
        assertEquals(
            listOf("error tool: Card \"Cost\" names columns its SQL does not answer: usd (it answers service, amount)."),
            run("""make_usage_dashboard {"title":"X","cards":[{"title":"Cost","sql":"SELECT service, amount FROM costs","kind":"bar","x":"service","y":["usd"]}]}"""),
        )
    }

    @Test
    fun `usage lists its tables, reads rows filtered by a bound value and answers a bill range`() {
        val tables = json("usage.listUsageTables {}").toList().associate { it["name"].asString() to it["rows"] }
        assertTrue(tables.keys.containsAll(listOf("findings", "costs", "resource_info", "utilization", "rds_metrics")), tables.keys.toString())
        // findings must have a positive row count, while utilization's count is expected to be
        // null.
        assertTrue(tables["findings"]!!.asInt() > 0 && tables["utilization"]!!.isNull)
        // Filters verdict by a bound value and orders by name descending, so sessions comes before
        // analytics-2.
        val idle = json("""usage.readRows {"request":{"table":"findings","page":0,"column":"verdict","value":"UNDERUSED","order":"name","desc":true}}""")
        // The name column's position is found from columns rather than assumed.
        assertEquals(listOf("sessions", "analytics-2"), rows(idle).map { it[idle["columns"].toList().indexOfFirst { c -> c.asString() == "name" }] })
        assertEquals(listOf("error UsageQueryException: findings has no column nope."), run("""usage.readRows {"request":{"table":"findings","page":0,"column":"nope","value":"x"}}"""))
        val start = today.minusDays(7)
        // The range runs from seven days back to yesterday, 7 days in all. RDS at 3.5 a day gives
        // 24.5, and previousAmount is expected to be the same.
        val range = json("""usage.getBillRange {"start":"$start","end":"${today.minusDays(1)}"}""")
        val rds = range["services"].toList().single { it["service"].asString() == "Amazon Relational Database Service" }
        assertEquals(listOf(24.5, 24.5), listOf(rds["amount"].asDouble(), rds["previousAmount"].asDouble()))
        assertEquals(7, range["days"].size())
        // A range whose end comes before its start is refused with 400.
        assertEquals(listOf("error 400: The range ends before it starts."), run("""usage.getBillRange {"start":"$today","end":"$start"}"""))
    }

    @Test
    @Order(Int.MAX_VALUE)
    fun `usage clearUsage clears the pulled data`() {
        // A pull that is cancelled is kept as stopped.
        runBlocking {
            // The pull runs on the IO dispatcher, so runBlocking's thread stays free to poll
            // getUsage meanwhile. Its printed lines are dropped.
            val pulling = launch(Dispatchers.IO) { program.run(pull) {} }
            while (!json("usage.getUsage {}")["pulling"].asBoolean()) if (pulling.isCompleted) fail("The pull ended before it was cancelled") else delay(5)
            // Cancels the pull once it reports running, and waits until it has ended.
            pulling.cancelAndJoin()
        }
        // The newest pull by startedAt is the one just cancelled.
        val stopped = json("usage.getUsage {}")["pulls"].toList().maxBy { it["startedAt"].asLong() }
        assertEquals(listOf("failed", "Stopped."), listOf(stopped["state"].asString(), stopped["notes"].lastOrNull()?.asString()))
        val cleared = json("usage.clearUsage {}")
        assertEquals(listOf(0, 0), listOf(cleared["pulls"].size(), cleared["findings"].size()))
        // After clearing, the resources table must also be empty, not only the pulls and findings.
        assertEquals("0", rows(json("""usage.queryRows {"sql":"SELECT count(*) FROM resources","page":0}""")).single().single())
    }
}

/*
 * Checks the usage rules against small fixed inputs, each test building its data in memory and
 * comparing the result with a fully written-out expectation. The res and sum helpers build the
 * pulled resources and usage summaries that FindingAnalyzer and SizingCalculator read, all in
 * eu-west-1 unless told otherwise. The two bill tests share one cost list spread over two
 * accounts, two currencies and three months, so each expected amount can be traced by hand. The
 * SQL test fills a throwaway SQLite file through a plain JDBC connection before UsageDatabase
 * opens it, then pages reads and tries writes through runQuery.
 */
package app.cloud

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.usage.PriceAsk
import com.altatix.cloud.usage.PulledResource
import com.altatix.cloud.usage.Sizing
import com.altatix.cloud.usage.StoredCost
import com.altatix.cloud.usage.StoredForecast
import com.altatix.cloud.usage.UsageSummary
import java.nio.file.Files
import java.sql.DriverManager
import java.time.Instant
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules usage rests on: findings, sizing, the two bill builders and the SQL guard. */
class UsageRulesTest {
    /**
     * A fixed present, so the 30-day window and new-q's age (created one day before it) do not
     * depend on when the test runs.
     */
    private val now = Instant.parse("2026-12-15T08:00:00Z")

    /**
     * Uses the name as both the id and the name of the response and folds the detail pairs into
     * its map, so each case names a resource only once.
     */
    private fun res(service: String, kind: String, name: String, region: String? = "eu-west-1", state: String? = null, vararg details: Pair<String, String>) =
        PulledResource(service, CloudResourceResponse(name, name, kind, region, state, details.toMap()))

    /**
     * The average passed is total divided by days, e.g. 12 invocations over 7 days give about
     * 1.71.
     */
    private fun sum(service: String, resource: String, signal: String, label: String, stat: String, peak: Double, total: Double, days: Int = 7) =
        UsageSummary("eu-west-1", service, resource, signal, label, "", stat, days, total / days, peak, total)

    @Test
    fun `findings judge idle, stopped, underused and in use`() {
        val resources = listOf(
            res("lambda", "function", "old-fn"),
            res("lambda", "function", "busy-fn"),
            res("lambda", "function", "far-fn", region = "us-east-1"),
            res("sqs", "queue", "new-q", details = arrayOf("created" to "2026-12-14T00:00:00Z")),
            res("rds", "DB instance", "orders-db"),
            res("rds", "DB instance", "report-db"),
            res("ec2", "EC2 instance", "i-1", state = "stopped"),
        )
        val summaries = listOf(
            sum("lambda", "busy-fn", "lambda.invocations", "Invocations", "Sum", 5.0, 12.0),
            sum("rds", "orders-db", "rds.connections", "DB connections", "Average", 0.0, 0.0),
            sum("rds", "report-db", "rds.cpu_pct", "CPU", "Average", 3.2, 14.0, days = 14),
            sum("rds", "report-db", "rds.connections", "DB connections", "Average", 4.0, 20.0, days = 14),
        )
        // Judges over a 30-day window with only eu-west-1 checked, so far-fn in us-east-1 cannot
        // be found idle.
        val found = FindingAnalyzer.analyze("prod", resources, summaries, 30, setOf("eu-west-1"), now)
            .map { "${it.verdict} ${it.resource} ${it.rule}: ${it.evidence}" }
        // orders-db's evidence says 7 days because its summary covers 7, while old-fn, with no
        // summary at all, is idle over the full 30-day window; report-db is underused from a CPU
        // peak of 3.2 and a connection peak of 4 over its 14 days.
        assertEquals(
            listOf(
                "idle orders-db rds.no-connections: No connection in 7 days",
                "idle old-fn lambda.no-invocations: No invocation in 30 days; an idle function costs nothing",
                "stopped i-1 ec2.stopped: Stopped: still pays for its volumes and any Elastic IP",
                "underused report-db rds.low-cpu: CPU peak 3.2 % (daily average) in 14 days; at most 4 connections",
                "in-use busy-fn in-use: Invocations 12 in 7 days",
                // Outside the checked regions, or younger than the window: not judged idle.
                "in-use far-fn in-use: No usage figure was read in 30 days",
                "in-use new-q in-use: No usage figure was read in 30 days",
            ),
            found,
        )
    }

    @Test
    fun `sizing prices known sizes and adds up a replication group's nodes`() {
        // The cases cover a priced instance, an engine with no price ask, a missing class, a
        // missing region, and a replication group with its member clusters.
        val sizings = SizingCalculator.buildSizings(
            listOf(
                res("rds", "DB instance", "orders-db", details = arrayOf("class" to "db.t3.medium", "engine" to "postgres 16.3", "multiAZ" to "true")),
                res("rds", "DB instance", "legacy-db", details = arrayOf("class" to "db.m5.large", "engine" to "oracle-ee")),
                res("rds", "DB instance", "no-class-db"),
                res("ec2", "EC2 instance", "i-1", region = null, details = arrayOf("type" to "t3.large")),
                res("elasticache", "replication group", "cache-rg", details = arrayOf("nodeType" to "cache.t3.micro", "members" to "9")),
                res("elasticache", "cache cluster", "cache-rg-001", details = arrayOf("nodeType" to "cache.t3.micro", "replicationGroup" to "cache-rg", "nodes" to "2", "engine" to "redis 7.1")),
                res("elasticache", "cache cluster", "cache-rg-002", details = arrayOf("nodeType" to "cache.t3.micro", "replicationGroup" to "cache-rg")),
            ),
        )
        val eu = "eu-west-1"
        // The engine string postgres 16.3 becomes PostgreSQL in the ask, and multiAZ true is
        // carried as its last argument.
        assertEquals(Sizing("db.t3.medium", 1, PriceAsk("rds", eu, "db.t3.medium", "PostgreSQL", true)), sizings[eu to "orders-db"])
        // oracle-ee still gets a sizing with its class, but no price ask.
        assertEquals(Sizing("db.m5.large", 1, null), sizings[eu to "legacy-db"])
        assertNull(sizings[eu to "no-class-db"])
        // A resource with no region is keyed by null, and this EC2 type gets no price ask.
        assertEquals(Sizing("t3.large", 1, null), sizings[null to "i-1"])
        // The count of 3 is the member clusters' nodes, 2 from cache-rg-001 plus 1 for
        // cache-rg-002, which names none, and not the group's members value of 9; Redis also comes
        // from a member, as the group names no engine.
        assertEquals(Sizing("cache.t3.micro", 3, PriceAsk("elasticache", eu, "cache.t3.micro", "Redis")), sizings[eu to "cache-rg"])
        // A member cluster keeps its own sizing but no price ask, so its nodes are priced only
        // through the group.
        assertEquals(Sizing("cache.t3.micro", 1, null), sizings[eu to "cache-rg-002"])
    }

    /**
     * Each bill window takes a different subset: January lies outside both bills, February splits
     * around the 15th, and account 222 adds a EUR row that no asserted total counts.
     */
    private val costs = listOf(
        StoredCost("111", "2026-01-31", "EC2", 100.0, "USD"),
        StoredCost("111", "2026-02-10", "EC2", 4.0, "USD"),
        StoredCost("111", "2026-02-20", "RDS", 6.0, "USD"),
        StoredCost("111", "2026-03-01", "EC2", 10.0, "USD"),
        StoredCost("222", "2026-03-02", "S3", 1.0, "EUR"),
        StoredCost("222", "2026-03-15", "RDS", 5.0, "USD"),
    )

    @Test
    fun `the month's bill compares with last month to the same day`() {
        val bill = CloudBillBuilder.buildBill(costs, listOf(StoredForecast("111", "2026-03", 50.0, "USD")), LocalDate.parse("2026-03-15"))!!
        // Month to date is 10 + 5 from March without the 1 EUR; 1 to 15 February holds only the 4
        // of the 10th, not the 6 of the 20th; all of February is 4 + 6 = 10; the forecast is the
        // stored 50.
        assertEquals(listOf(15.0, 50.0, 4.0, 10.0), listOf(bill.monthToDate, bill.forecast, bill.lastMonthToDate, bill.lastMonth))
        assertEquals(listOf("EC2" to 10.0, "RDS" to 5.0), bill.byService.map { it.service to it.thisMonth })
        // Days run from last month's first entry to today, leaving out January's day and the EUR
        // day of the 2nd.
        assertEquals(listOf("2026-02-10", "2026-02-20", "2026-03-01", "2026-03-15"), bill.days.map { it.day })
        // Account 222 is listed even though one of its rows is in EUR.
        assertEquals(listOf("111", "222"), bill.accounts)
        // On the 31st, last month's same day is its last one.
        assertEquals(10.0, CloudBillBuilder.buildBill(costs, emptyList(), LocalDate.parse("2026-03-31"))!!.lastMonthToDate)
        // With no costs at all there is no bill, not an empty one.
        assertNull(CloudBillBuilder.buildBill(emptyList(), emptyList(), LocalDate.parse("2026-03-15")))
    }

    @Test
    fun `a bill range compares with the period of the same length before it`() {
        // The 15 days from 1 to 15 March are compared with the 15 days before them, 14 to 28
        // February.
        val range = CloudBillBuilder.buildBillRange(costs, LocalDate.parse("2026-03-01"), LocalDate.parse("2026-03-15"))
        // So the previous total holds RDS 6 of the 20th but not EC2 4 of the 10th, and the total
        // is 10 + 5 without the EUR row.
        assertEquals(15.0 to 6.0, range.total to range.previousTotal)
        // EC2 had nothing in the previous period, so its previous amount is 0.
        assertEquals(listOf(Triple("EC2", 10.0, 0.0), Triple("RDS", 5.0, 6.0)), range.services.map { Triple(it.service, it.amount, it.previousAmount) })
        assertEquals(listOf("2026-03-01", "2026-03-15"), range.days.map { it.day })
        // The last scanned day is the latest day of any account.
        assertEquals("2026-03-01", CloudBillBuilder.buildBillRange(costs.take(4), LocalDate.parse("2026-03-01"), LocalDate.parse("2026-03-15")).lastScanDay)
        // Unlike buildBill, an empty cost list still gives a range, with a total of 0.
        assertEquals(0.0, CloudBillBuilder.buildBillRange(emptyList(), LocalDate.parse("2026-03-01"), LocalDate.parse("2026-03-01")).total)
    }

    @Test
    fun `the SQL guard runs reads paged and refuses writes`() {
        val file = Files.createTempFile("usage", ".db")
        // The table is made through a plain writable connection, because UsageDatabase is expected
        // to refuse writes.
        DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
            c.createStatement().use { s ->
                s.execute("CREATE TABLE t (n INTEGER)")
                // Fills n with 1 to 250 in one statement.
                s.execute("WITH RECURSIVE k(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM k WHERE n < 250) INSERT INTO t SELECT n FROM k")
            }
        }
        val db = UsageDatabase(file)
        // Page 2 counting from 0; a leading comment line and a trailing semicolon still pass as a
        // SELECT.
        val page = db.runQuery("-- the last page\nSELECT n FROM t ORDER BY n;", 2)
        // Pages hold 100 rows: 250 rows in all, and page 2 holds rows 201 to 250, so it has 50
        // rows starting at 201.
        assertEquals(listOf(250, 50, 201), listOf(page.total, page.rows.size, page.rows.first().single()!!.toInt()))
        // A plain INSERT, a lowercase DELETE behind a comment and an empty query are all refused
        // with the same message.
        for (write in listOf("INSERT INTO t VALUES (1)", "-- gone\ndelete from t", "")) {
            assertTrue(assertFailsWith<UsageQueryException> { db.runQuery(write, 0) }.message!!.startsWith("Only a SELECT"))
        }
        // A WITH that writes passes the keyword check; the read-only connection refuses it.
        assertFailsWith<UsageQueryException> { db.runQuery("WITH x AS (SELECT 1) INSERT INTO t SELECT * FROM x", 0) }
        // The count is still 250, so none of the refused writes changed the table.
        assertEquals(250, db.runQuery("SELECT count(*) FROM t", 0).rows.single().single()!!.toInt())
        // A negative page number is refused as well.
        assertFailsWith<UsageQueryException> { db.runQuery("SELECT 1", -1) }
    }
}

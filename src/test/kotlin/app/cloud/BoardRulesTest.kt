/*
 * Tests the rules that boards rely on, calling them directly rather than through commands.
 * PanelValidator refuses bad panel specs with a reason, keeps panels inside the grid, and
 * normalizes and resolves windows. A CloudProgram in a temp directory checks how panels are laid
 * out on the 12-column grid as they are created, added and moved. MetricsGrouper packs metric
 * panels into shared requests and splits the shared answer back to each panel. NoticeDetector
 * finds spikes, new errors, growth, limits and quiet in hand-made series.
 */
package app.cloud

import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelPlace
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.KubePanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.request.cloud.board.ObservePanelSpec
import com.altatix.client.response.cloud.CloudMetricsResponse
import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.CloudEnvironment
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The rules boards rest on: panel checks, the grid, metric grouping and notices. */
class BoardRulesTest {
    /**
     * Connection names mapped to providers; a spec's connection must be a key here for
     * validatePanel to accept it.
     */
    private val aws = mapOf("prod" to "aws")

    /**
     * Returns null when the spec is accepted, otherwise the reason it is refused.
     */
    private fun refusal(spec: com.altatix.client.request.cloud.board.CloudPanelSpec) = PanelValidator.validatePanel(spec, aws)

    @Test
    fun `panels are refused with the reason`() {
        assertEquals("Say which connection the panel reads with.", refusal(MetricsPanelSpec("", listOf("sqs.visible"), listOf("q"))))
        // "dev" is not in the map, so the connection itself is refused.
        assertTrue(refusal(MetricsPanelSpec("dev", listOf("sqs.visible"), listOf("q")))!!.startsWith("There is no connection dev"))
        assertTrue(refusal(MetricsPanelSpec("prod", listOf("gce.cpu"), listOf("q")))!!.startsWith("There is no AWS signal gce.cpu"))
        // A raw metric with no namespace is refused even when its name is familiar.
        assertEquals("A raw CloudWatch metric needs its namespace: AWS/RDS.", refusal(MetricsPanelSpec("prod", metric = "CPUUtilization")))
        assertEquals("A panel charts named signals or one raw metric, not both.", refusal(MetricsPanelSpec("prod", listOf("sqs.visible"), metric = "X", namespace = "AWS/SQS")))
        assertTrue(refusal(MetricsPanelSpec("prod", listOf("sqs.visible"), emptyList()))!!.startsWith("Name the resources"))
        val four = listOf("sqs.visible", "sqs.sent", "sqs.received", "sqs.oldest_age")
        val twenty = (1..20).map { "q$it" }
        // 3 signals × 20 resources = 60 lines, which is accepted, so the 60-line cap includes 60.
        assertNull(refusal(MetricsPanelSpec("prod", four.take(3), twenty)))
        // 4 × 20 = 80 lines, over the cap of 60.
        assertEquals("A panel draws 60 lines at most; 4 signals of 20 resources would draw 80.", refusal(MetricsPanelSpec("prod", four, twenty)))
        assertEquals("Name the log groups to read: /ecs/checkout, or a prefix with *.", refusal(LogsPanelSpec("prod")))
        assertEquals("A breakdown is of resources, logs or metrics, not costs.", refusal(BreakdownPanelSpec("prod", "costs")))
        assertEquals("A breakdown of metrics needs metrics: signals and resources.", refusal(BreakdownPanelSpec("prod", "metrics")))
        // A note holding only a space counts as having no words.
        assertEquals("A note needs words.", refusal(NotePanelSpec(" ")))
        assertEquals("Say which trace capture or service the panel shows.", refusal(ObservePanelSpec()))
        assertEquals("Say which kubeconfig context the panel reads.", refusal(KubePanelSpec("", "pods")))
        assertNull(refusal(KubePanelSpec("kind-dev", "pods", "shop")))
    }

    @Test
    fun `geometry and windows keep their bounds`() {
        // x 8 plus width 4 ends at column 12, which fits, while x 9 overflows and answers 400.
        PanelValidator.checkGeometry(8, 0, 4, 4)
        assertEquals(400, assertFailsWith<ApiStatusException> { PanelValidator.checkGeometry(9, 0, 4, 4) }.statusCode)
        // Width 6 fits, but a height of 49 is refused.
        assertFailsWith<ApiStatusException> { PanelValidator.checkGeometry(0, 0, 6, 49) }
        val now = Instant.parse("2026-12-15T08:00:00Z")
        // A start wins over a span; an end is kept only with a start.
        assertEquals(CloudBoardWindow(from = 1000, to = 2000), PanelValidator.normalizeWindow(CloudBoardWindow(" 3h", 1000, 2000), now))
        // With no window given, it defaults to the last 1h.
        assertEquals(CloudBoardWindow(last = "1h"), PanelValidator.normalizeWindow(null, now))
        assertEquals("\"soon\" is not a stretch of time: say 30m, 4h, 2d or 1w, or give from and to.",
            assertFailsWith<ApiStatusException> { PanelValidator.normalizeWindow(CloudBoardWindow("soon"), now) }.message)
        // A 24h window resolves to a 300 s period.
        assertEquals(300, PanelValidator.resolveWindow(CloudBoardWindow("24h"), now).period)
    }

    @Test
    fun `panels are laid out on the 12-column grid`() = runBlocking {
        val dir = Files.createTempDirectory("board-rules")
        val folder = Files.createDirectories(dir.resolve("project"))
        // The program's environment holds only HOME, pointed into the temp directory, so data and
        // project both live under it.
        CloudProgram(folder, dir.resolve("data"), CloudEnvironment(mapOf("HOME" to dir.toString()))).use { program ->
            val root = program.openFolder.toString()
            val note = { text: String -> CloudPanelRequest(NotePanelSpec(text)) }
            val board = program.boards.createBoard(
                root,
                CloudBoardCreateRequest("Layout", panels = listOf(note("a"), CloudPanelRequest(NotePanelSpec("top"), x = 0, y = 0, w = 12, h = 2), note("b"), note("c"))),
            )
            // The placed panel keeps its place; the others fill rows of 12 below it, 6 wide and 4 high.
            assertEquals(listOf("top" to (0 to 0), "a" to (0 to 2), "b" to (6 to 2), "c" to (0 to 6)),
                board.panels.map { (it.spec as NotePanelSpec).text to (it.x to it.y) })
            // Note c sits at (0,6) and is 4 high, so the added note d starts a new row at (0,10).
            val added = program.boards.addPanel(root, board.id, note("d")).panels.single { (it.spec as NotePanelSpec).text == "d" }
            assertEquals(0 to 10, added.x to added.y)
            val top = board.panels.first().id
            // setLayout places only the panels it lists, here moving the top panel to (6,20) at
            // width 6.
            val moved = program.boards.setLayout(root, board.id, CloudBoardLayoutRequest(listOf(CloudPanelPlace(top, 6, 20, 6, 3))))
            assertEquals(Triple(6, 20, 6), moved.panels.single { it.id == top }.let { Triple(it.x, it.y, it.w) })
            // The layout names an unknown panel, "nope", and answers 400.
            assertEquals(400, assertFailsWith<ApiStatusException> {
                program.boards.setLayout(root, board.id, CloudBoardLayoutRequest(listOf(CloudPanelPlace(top, 0, 0, 6, 3), CloudPanelPlace("nope", 0, 0, 6, 3))))
            }.statusCode)
            // The top panel is still at y 20, so the refused layout changed nothing, not even the
            // valid first place.
            assertEquals(20, program.boards.getBoard(root, board.id).panels.single { it.id == top }.y)
            // The temp directory is not the program's open folder, so listing boards there answers
            // 409.
            assertEquals(409, assertFailsWith<ApiStatusException> { program.boards.listBoards(dir.toString()) }.statusCode)
        }
    }

    @Test
    fun `metric panels share requests within 60 lines per connection and region`() {
        val window = CloudBoardWindow("3h")
        val rdsA = MetricsPanelSpec("prod", listOf("rds.cpu_pct", "rds.connections"), (1..10).map { "db$it" })
        val rdsB = MetricsPanelSpec("prod", listOf("rds.read_latency"), listOf("db1", "db2"))
        val rdsC = MetricsPanelSpec("prod", listOf("rds.write_latency", "rds.load"), listOf("db1"))
        // The region differs from the others, so this panel gets its own request.
        val west = MetricsPanelSpec("prod", listOf("sqs.visible"), listOf("orders"), region = "us-west-2")
        // r1 and r2 share this one raw spec and are grouped into a single request.
        val raw = MetricsPanelSpec("prod", metric = "Errors", namespace = "App", resources = listOf("x"))
        val groups = MetricsGrouper.groupPanels(
            listOf("a" to rdsA, "b" to rdsB, "c" to rdsC, "w" to west, "r1" to raw, "r2" to raw), window, baseline = true,
        )
        // a + b: 3 signals × 10 resources; c would make 5 × 10 = 50, still within 60.
        assertEquals(listOf(listOf("a", "b", "c"), listOf("w"), listOf("r1", "r2")), groups.map { it.panels })
        // The merged request holds the five distinct signals of a, b and c.
        assertEquals(5, groups[0].request.signals.size)
        assertEquals("us-west-2", groups[1].request.region)
        assertTrue(groups.all { it.request.baseline && it.request.last == "3h" })
        // With a limit of 30, a + b make 3 × 10 = 30 lines and fit, while adding c would make 5 ×
        // 10 = 50, so c starts a new group.
        val tight = MetricsGrouper.groupPanels(listOf("a" to rdsA, "b" to rdsB, "c" to rdsC), window, false, limit = 30)
        assertEquals(listOf(listOf("a", "b"), listOf("c")), tight.map { it.panels })

        // The shared answer is split back: each panel keeps its own signals and resources.
        fun series(signal: String, resource: String) = CloudSeriesResponse(signal, signal, resource, null, "%", "Average", listOf(1L), listOf(1.0))
        val shared = CloudMetricsResponse(
            "prod", "RDS · last 3h", 0, 1, 60,
            listOf(series("rds.cpu_pct", "db1"), series("rds.read_latency", "db2"), series("rds.read_latency", "db7")),
            missing = listOf("rds.read_latency db9: no points", "rds.load: none"), readAt = 1, request = groups[0].request,
        )
        // b keeps only read_latency for db1 and db2. db7 is dropped because it is not among b's
        // resources, and the db9 and rds.load entries in missing belong to no pair of b's, so they
        // go.
        val forB = MetricsGrouper.applyToResponse(rdsB, shared, MetricsGrouper.buildPanelRequest(rdsB, window, true))
        assertEquals(listOf("db2"), forB.series.map { it.resource })
        assertEquals(emptyList(), forB.missing)
        // The shared title's prefix is replaced with b's own signal title, and the window part is
        // kept.
        assertEquals("Read latency · last 3h", forB.title)
        // rds.load is one of c's signals, so its missing entry stays with c.
        assertEquals(listOf("rds.load: none"), MetricsGrouper.applyToResponse(rdsC, shared, groups[0].request).missing)
    }

    /**
     * Builds one series with a point every 10 s from 0; any baseline uses the same spacing.
     */
    private fun line(signal: String, values: List<Double>, baseline: List<Double> = emptyList(), unit: String = "ms", stat: String = "p99") =
        CloudSeriesResponse(signal, "Line", "orders", "eu-west-1", unit, stat, values.indices.map { it * 10_000L }, values,
            baseline.indices.map { it * 10_000L }, baseline)

    @Test
    fun `spikes score against the day before, else earlier points`() {
        val values = List(17) { 10.0 } + listOf(100.0, 100.0, 100.0)
        // The jump comes at index 17, which is 170,000 ms. With no baseline it is judged against
        // earlier points, so confidence is low.
        val early = NoticeDetector.collectNotices(line("lb.response_time_p99", values), 0, 200_000, 60).single()
        assertEquals(listOf("spike", "low", 170_000L), listOf(early.kind, early.confidence, early.at))
        assertEquals("Line of orders at 100 ms lately, earlier in the window 10 ms on average (worth a look above 50 ms), since Jan 1 00:02 UTC", early.why)
        // A flat 10 ms day-before baseline of 12 points makes the same spike high.
        val dayBefore = NoticeDetector.collectNotices(line("lb.response_time_p99", values, List(12) { 10.0 }), 0, 200_000, 60).single()
        assertEquals("high", dayBefore.confidence)
        assertTrue("the day before 10 ms" in dayBefore.why)
        // A flat series raises no notice.
        assertEquals(emptyList(), NoticeDetector.collectNotices(line("lb.response_time_p99", List(20) { 10.0 }), 0, 200_000, 60))
    }

    @Test
    fun `new errors, growth, limits and quiet are noticed`() {
        val errors = List(6) { 0.0 } + listOf(2.0, 3.0, 0.0, 0.0)
        // Errors first appear at index 6 (60,000 ms), and 2 + 3 makes the 5 errors reported.
        val new = NoticeDetector.collectNotices(line("lambda.errors", errors, unit = "errors", stat = "Sum"), 0, 100_000, 60).single()
        assertEquals(listOf("new_errors", "high", 60_000L), listOf(new.kind, new.confidence, new.at))
        assertTrue(new.why.endsWith("5 errors since Jan 1 00:01 UTC, none in the first half of the window"))
        // A day before with no errors still lets the notice through and names both quiet spans.
        val quietBefore = NoticeDetector.collectNotices(line("lambda.errors", errors, List(5) { 0.0 }, "errors", "Sum"), 0, 100_000, 60)
        assertTrue("none the day before nor" in quietBefore.single().why)
        // Errors every point the day before make these errors not new, so nothing is noticed.
        assertEquals(emptyList(), NoticeDetector.collectNotices(line("lambda.errors", errors, List(5) { 1.0 }, "errors", "Sum"), 0, 100_000, 60))

        // A steady rise from 1 to 12 connections is noticed as growing.
        val growing = NoticeDetector.collectNotices(line("rds.connections", (1..12).map { it.toDouble() }, unit = "connections", stat = "Average"), 0, 120_000, 60)
        assertEquals(listOf("growing" to "high"), growing.map { it.kind to it.confidence })

        // at points to the third point, 88%, at 20,000 ms.
        val full = NoticeDetector.collectNotices(line("rds.cpu_pct", listOf(50.0, 80.0, 88.0, 96.0), unit = "%", stat = "Average"), 0, 40_000, 60).single()
        assertEquals(listOf("near_limit", "high", 20_000L), listOf(full.kind, full.confidence, full.at))

        val stopped = List(8) { 1.0 } + listOf(0.0, 0.0)
        // Sends drop to 0 at index 8 (80,000 ms); the last argument is 10 here, matching the 10 s
        // point spacing, while the other cases pass 60.
        val quiet = NoticeDetector.collectNotices(line("sqs.sent", stopped, unit = "messages", stat = "Sum"), 0, 100_000, 10).single()
        assertEquals(listOf("quiet", "high", 80_000L), listOf(quiet.kind, quiet.confidence, quiet.at))
    }
}

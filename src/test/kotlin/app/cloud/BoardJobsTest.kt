/*
 * Runs each board job end to end through the command lines that StubHosts accepts, and checks the
 * JSON or text each one answers. Every test builds boards in the program's open folder, mostly
 * through the board helper. That helper sends boards.createBoard with the given panel specs and
 * swaps each `"C"` placeholder for the connection id that hosts.connect returned. Later commands
 * find the board by name or by the id from that answer. The hosts, program, folder and connection
 * are fields, set up fresh for each test instance. They are released in close. watchBoard runs
 * under Hurried so that its waits between reads pass almost at once.
 */
package app.cloud

import com.altatix.client.Json
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode

/** Each board job, run as the start runs it, against the AWS stand-in (account 731894216075, us-east-1). */
class BoardJobsTest {
    private val hosts = StubHosts()
    private val program = hosts.program()
    private val folder = program.openFolder.toString()
    /**
     * Connection id that hosts.connect returns for the aws ref; board specs put it in place of
     * `"C"`, and refusal and read texts show it back.
     */
    private val connection =
        hosts.connect(program, """{"provider":"aws","ref":"shop-dev","name":"shop"}""")

    @AfterTest
    fun close() {
        // Closes in reverse order of creation: the program, made by hosts.program(), shuts down
        // before the hosts that made it.
        program.close()
        hosts.close()
    }

    /**
     * Returns every output line of one command; error answers come back as lines starting with
     * "error ".
     */
    private fun run(line: String): List<String> = hosts.run(program, line)

    /**
     * single() throws unless the command answered exactly one line, so a multi-line answer fails
     * the test here rather than being parsed in part.
     */
    private fun json(line: String): JsonNode = Json.mapper.readTree(run(line).single())

    /**
     * Tool commands answer a JSON object whose "text" field holds the reply shown in the chat.
     */
    private fun text(line: String): String = json(line)["text"].asString()

    /**
     * SQS queue URL that browse panels point at; answers name it by its last path segment,
     * orders-queue.
     */
    private val queue = "https://sqs.us-east-1.amazonaws.com/731894216075/orders-queue"

    /** A board made through boards.createBoard with [panels] (JSON specs with `connection` as `C`). */
    private fun board(name: String, vararg panels: String, extra: String = ""): JsonNode =
        json(
            """boards.createBoard {"folder":"$folder","request":{"name":"$name"$extra,"panels":[""" +
                panels.joinToString { """{"spec":$it}""" }.replace("\"C\"", "\"$connection\"") + "]}}",
        )

    /**
     * Metrics spec whose `"C"` the board helper replaces with the connection id; its default title
     * is "CPU utilization · orders-db".
     */
    private val cpu = """{"kind":"metrics","connection":"C","signals":["rds.cpu_pct"],"resources":["orders-db"]}"""
    /**
     * Note spec with no connection, so it is never rewritten and its panel has no connection name.
     */
    private val note = """{"kind":"note","text":"Deploys at 9"}"""

    @Test
    fun `make_cloud_board takes a panel of each kind and a template, and refuses a panel with its reason`() {
        // None of these specs names a connection, yet the refusal line shows the test's connection
        // id, so the job fills in the one connection. The regex strips each newline and its
        // indentation, which joins the raw string into a single command line.
        val made = text(
            """make_cloud_board {"name":"Orders","last":"3h","panels":[
              {"spec":{"kind":"metrics","signals":["rds.cpu_pct","rds.connections"],"resources":["orders-db"]}},
              {"spec":{"kind":"metrics","namespace":"Shop","metric":"CheckoutLatency","dimensions":{"Stage":"prod"}}},
              {"spec":{"kind":"logs","groups":["/ecs/web"]}},
              {"spec":{"kind":"browse","service":"sqs","resource":"$queue"}},
              {"spec":{"kind":"breakdown","of":"resources","service":"sqs"}},
              {"spec":$note}, {"spec":{"kind":"kube","context":"kind-dev","list":"pods","namespace":"shop"}},
              {"spec":{"kind":"observe","service":"checkout"}},
              {"template":"sqs","resources":["orders-queue"]},
              {"spec":{"kind":"metrics","signals":["rds.cpu_pct"],"resources":[]}}]}""".replace(Regex("\\n\\s*"), ""),
        )
        // Eight specs are taken as given and the sqs template adds four more panels, which makes
        // 12. The last spec, with an empty resource list, is refused and not counted.
        assertTrue("Orders, window 3h, 12 panels:" in made, made)
        for (panel in listOf("CPU utilization, DB connections · orders-db (metrics", "CheckoutLatency (metrics", "Logs · /ecs/web (logs",
            "orders-queue (browse", "sqs by state (breakdown", "Note (note", "pods · shop (kube", "checkout (observe",
            "Messages sent (metrics", "Oldest message age (metrics")) assertTrue(panel in made, panel)
        // A refusal names the panel's kind, its default title and its connection before giving the
        // validator's reason.
        assertTrue("Not done: metrics: CPU utilization · $connection: Name the resources to chart" in made, made)
        assertTrue("Dead-letter queues are not added" in made, made)
    }

    @Test
    fun `buildPanels lays out a template's metric panels`() {
        val template = json("""boards.buildPanels {"connection":"$connection","kind":"rds","resources":["orders-db"," orders-db",""]}""")
        assertEquals(listOf("Read latency", "Write latency", "CPU utilization", "DB connections", "Freeable memory", "Free storage", "DB load (sessions)"),
            template["panels"].toList().map { it["title"].asString() })
        // Template panels step 4 columns across: x 0, 4 and 8 fill a 12-column row, and the fourth
        // panel wraps back to x 0.
        assertEquals(listOf(0, 4, 8, 0), template["panels"].take(4).map { it["x"].asInt() })
        assertEquals(listOf("orders-db"), template["panels"][0]["spec"]["resources"].toList().map { it.asString() })
        // An unknown kind answers 404 with the list of known signals; substringBefore cuts that
        // list after its first entry to keep the check short.
        assertEquals(listOf("error 404: There are no AWS signals for gke. Signals: aws traffic: lb.requests"),
            run("""boards.buildPanels {"connection":"$connection","kind":"gke","resources":["x"]}""").map { it.substringBefore(", apigateway") })
    }

    @Test
    fun `cloud_boards and listBoards list the folder's boards`() {
        board("Orders", cpu, note)
        board("Notes", note)
        assertEquals("2 boards:", text("cloud_boards {}").lines().first())
        val listed = json("""boards.listBoards {"folder":"$folder"}""")
        // "Notes" is listed first although it was made second, so the list is ordered by name and
        // not by creation; the second field is the panel count.
        assertEquals(listOf("Notes" to 1, "Orders" to 2), listed.toList().map { it["name"].asString() to it["panels"].asInt() })
        // Only the program's open folder holds boards; any other folder answers 409, and
        // substringBefore keeps just the status.
        assertEquals(listOf("error 409"), run("""boards.listBoards {"folder":"/elsewhere"}""").map { it.substringBefore(':') })
    }

    @Test
    fun `show_cloud_board puts the board's card in the chat`() {
        board("Orders", cpu, note)
        // The board was made as "Orders" and is asked for as "orders", so the name is matched
        // without regard to case.
        val shown = json("""show_cloud_board {"board":"orders"}""")
        assertEquals("cloud_board", shown["widget"]["type"].asString())
        val panels = shown["widget"]["data"]["panels"]
        // takeUnless turns a JSON null into a Kotlin null so that the note panel, which has no
        // connection, compares as `"note" to null`.
        assertEquals(listOf("metrics" to "shop", "note" to null), panels.toList().map { it["kind"].asString() to it["connectionName"].takeUnless { n -> n.isNull }?.asString() })
        assertTrue("2 panels from 1 connection" in shown["text"].asString(), shown["text"].asString())
    }

    @Test
    fun `getBoard answers the stored board with its panels in grid order`() {
        // The extra text is spliced into the request right after the name, so it starts with a
        // comma.
        val made = board("Orders", cpu, note, extra = ""","window":{"last":"6h"},"baseline":false""")
        val got = json("""boards.getBoard {"folder":"$folder","id":"${made["id"].asString()}"}""")
        assertEquals(listOf("6h", "false"), listOf(got["window"]["last"].asString(), got["baseline"].asString()))
        // Panels come back sorted by position; with no place given, the second panel sits beside
        // the first at x 6, which shows a default width of 6.
        assertEquals(listOf("CPU utilization · orders-db" to (0 to 0), "Note" to (6 to 0)),
            got["panels"].toList().map { it["title"].asString() to (it["x"].asInt() to it["y"].asInt()) })
        assertEquals(listOf("error 404: No board nope in this folder."), run("""boards.getBoard {"folder":"$folder","id":"nope"}"""))
    }

    @Test
    fun `cloud_board_read reads each panel with the day before, and notices a spike and new errors`() {
        // Each panel kind is read once. The `"C"` in the nested logs spec of the breakdown is
        // rewritten too, because the helper replaces every `"C"` in the joined specs.
        board(
            "Shop",
            """{"kind":"metrics","connection":"C","signals":["lb.response_time_p99"],"resources":["shop-alb"]}""",
            """{"kind":"metrics","connection":"C","signals":["lambda.errors"],"resources":["checkout"]}""",
            """{"kind":"logs","connection":"C","groups":["/ecs/*"],"text":"Timeout"}""",
            """{"kind":"browse","connection":"C","service":"sqs","resource":"$queue"}""",
            """{"kind":"breakdown","connection":"C","of":"logs","by":"level","logs":{"connection":"C","groups":["/ecs/web"]}}""",
            note,
        )
        val read = text("""cloud_board_read {"board":"Shop"}""")
        // With no window set, the board reads the default 1h at a 1-minute step.
        assertTrue("read over 1h at one point per 1 min" in read, read)
        // The range spans 120 to 900 ms, and the day-earlier line gives the baseline average that
        // the spike notice is measured against.
        assertTrue("- Response time p99 (p99) of app/shop-alb/50dc6c495c0c9188: 120–900 ms, average " in read && "(a day earlier 120 ms average" in read, read)
        // Confidence is high because a day-before baseline exists; BoardRulesTest shows the same
        // spike is only "low" when judged against earlier points alone.
        assertTrue("  - noticed spike (high): Response time p99 of app/shop-alb/50dc6c495c0c9188 at 900 ms lately, the day before 120 ms on average" in read, read)
        // New errors count as high because neither the baseline nor the first half of the window
        // had any.
        assertTrue("  - noticed new errors (high): Errors of checkout: " in read && "none the day before nor in the first half of the window" in read, read)
        assertTrue("Logs · /ecs/* (logs: Logs · /ecs/* · shop): 3 lines (error 3)" in read, read)
        // A browse panel reports the item count and then its details, here the queue's message
        // count.
        assertTrue("orders-queue, 1 inside\n  - messages: 42\n" in read, read)
        assertTrue("logs by level (breakdown: logs by level · shop): 4 lines\n  - error: 2\n" in read, read)
        // The note's text is quoted, and the read ends with a total of the notices from all
        // panels.
        assertTrue("\"Deploys at 9\"\n2 notices in all." in read, read)
    }

    @Test
    fun `readBoard reads a saved board over another window, readPreview unsaved panels`() {
        // baseline false is stored on the board, so every read of it skips the day-before series.
        val made = board("Orders", cpu, note, extra = ""","baseline":false""")
        val read = json("""boards.readBoard {"folder":"$folder","id":"${made["id"].asString()}","window":{"last":"24h"}}""")
        // A 24h window is read at a 300 s step, against 60 s for 1h.
        assertEquals(300, read["period"].asInt())
        val series = read["panels"][0]["metrics"]["series"].single()
        // The saved baseline false leaves baselineValues empty even though the window is
        // overridden.
        assertEquals(listOf("orders-db", "0"), listOf(series["resource"].asString(), series["baselineValues"].size().toString()))
        assertEquals(listOf("metrics", "note"), read["panels"].toList().map { it["kind"].asString() })
        val preview = json(
            """boards.readPreview {"folder":"$folder","request":{"panels":[{"id":"q","spec":{"kind":"browse","connection":"$connection","service":"sqs","resource":"$queue"}},""" +
                """{"spec":${cpu.replace("\"C\"", "\"$connection\"")}}]}}""",
        )
        // A panel sent without an id gets "panel-" followed by its 1-based position, here 2.
        assertEquals(listOf("q", "panel-2"), preview["panels"].toList().map { it["id"].asString() })
        // The browse read carries the queue's details, including the name of its dead-letter
        // queue.
        assertEquals("orders-dlq", preview["panels"][0]["browse"]["details"]["deadLetterQueue"].asString())
        // The request does not set baseline, so the preview reads the day before by default.
        assertTrue(preview["panels"][1]["metrics"]["series"][0]["baselineValues"].size() > 0)
    }

    @Test
    fun `change_cloud_board renames the board and changes its window and baseline`() {
        board("Orders", cpu)
        // Rename, window and baseline all change in one call; the board is found by its old name.
        val changed = text("""change_cloud_board {"board":"Orders","name":"Orders DB","last":"6h","baseline":false}""")
        assertTrue("is now Orders DB, window 6h" in changed, changed)
        val read = json("""boards.readBoard {"folder":"$folder","id":"${json("""boards.listBoards {"folder":"$folder"}""")[0]["id"].asString()}"}""")
        // from and to are 21,600,000 ms apart, which is 6 h, and baseline false leaves no baseline
        // values.
        assertEquals(listOf("21600000", "0"),
            listOf((read["to"].asLong() - read["from"].asLong()).toString(), read["panels"][0]["metrics"]["series"][0]["baselineValues"].size().toString()))
    }

    @Test
    fun `change_cloud_board_panel changes a panel's title, view, spec and place`() {
        // panels[0] is the cpu panel, because the helper keeps the order of the specs.
        val panel = board("Orders", cpu, note)["panels"][0]["id"].asString()
        val changed = text(
            """change_cloud_board_panel {"board":"Orders","panel":"$panel","title":"DB","view":"number","x":0,"y":8,"w":12,"h":2,""" +
                """"spec":{"kind":"metrics","signals":["rds.connections"],"resources":["orders-db"]}}""",
        )
        // The reply lists each panel by id, with its title and then its kind, spec title and
        // connection name in brackets.
        assertTrue("- `$panel` DB (metrics: DB connections · orders-db · shop)" in changed, changed)
        // The moved panel now sits at y 8, below the note at y 0, so in grid order it is
        // panels[1].
        val stored = json("""boards.getBoard {"folder":"$folder","id":"${json("""boards.listBoards {"folder":"$folder"}""")[0]["id"].asString()}"}""")["panels"][1]
        assertEquals(listOf("number", "0", "8", "12"), listOf("view", "x", "y", "w").map { stored[it].asString() })
        // x 8 plus width 6 reaches column 14, past the 12-column grid, so the change is refused
        // whole.
        assertEquals(listOf("error tool: A panel sits within the 12 columns: x 8 and width 6 do not."),
            run("""change_cloud_board_panel {"board":"Orders","panel":"$panel","x":8,"w":6}"""))
    }

    @Test
    fun `add_cloud_board_panels adds panels below the others`() {
        board("Orders", cpu)
        // The second panel is a note with empty text; it is refused while the first is still
        // added.
        val added = text("""add_cloud_board_panels {"board":"Orders","panels":[{"title":"Queue","spec":{"kind":"browse","service":"sqs","resource":"$queue"}},{"spec":{"kind":"note","text":""}}]}""")
        assertTrue("Orders, window 1h, 2 panels:" in added && "Queue (browse: orders-queue · shop)" in added, added)
        assertTrue("Not done: note: Note: A note needs words." in added, added)
        val panels = json("""boards.getBoard {"folder":"$folder","id":"${json("""boards.listBoards {"folder":"$folder"}""")[0]["id"].asString()}"}""")["panels"]
        // The cpu panel holds (0,0) and is 4 high, so the added Queue panel goes below it at
        // (0,4).
        assertEquals(listOf(0 to 0, 0 to 4), panels.toList().map { it["x"].asInt() to it["y"].asInt() })
    }

    @Test
    fun `remove_cloud_board_panel takes a panel off`() {
        // panels[1] is the note panel.
        val panel = board("Orders", cpu, note)["panels"][1]["id"].asString()
        val removed = text("""remove_cloud_board_panel {"board":"Orders","panel":"$panel"}""")
        assertTrue("1 panel:" in removed && "Note" !in removed, removed)
        // Removing the same id a second time finds nothing and errors.
        assertEquals(listOf("error tool: No panel $panel on this board."), run("""remove_cloud_board_panel {"board":"Orders","panel":"$panel"}"""))
    }

    @Test
    fun `deleteBoard deletes a board with its panels`() {
        val made = board("Orders", cpu, note)
        board("Notes", note)
        // deleteBoard answers the boards that remain in the folder.
        val left = json("""boards.deleteBoard {"folder":"$folder","id":"${made["id"].asString()}"}""")
        assertEquals(listOf("Notes"), left.toList().map { it["name"].asString() })
        // The deleted board's id no longer resolves.
        assertEquals(listOf("error 404: No board ${made["id"].asString()} in this folder."), run("""boards.getBoard {"folder":"$folder","id":"${made["id"].asString()}"}"""))
    }

    @Test
    fun `watchBoard reads the metrics panels again and again`() {
        val made = board("Orders", cpu, note)
        val reads = mutableListOf<String>()
        // program.run streams each read to the callback; count 2 stops it after two reads, and
        // Hurried cuts the wait between them.
        runBlocking(Hurried) { program.run("""boards.watchBoard {"folder":"$folder","id":"${made["id"].asString()}","count":2}""") { reads += it } }
        assertEquals(2, reads.size, reads.toString())
        val (first, second) = reads.map { Json.mapper.readTree(it) }
        // Watch reads carry only metrics panels; the note is left out.
        assertEquals(listOf("metrics"), second["panels"].toList().map { it["kind"].asString() })
        // Both reads return the same series, and only readAt moves forward.
        assertEquals(first["panels"][0]["metrics"]["series"], second["panels"][0]["metrics"]["series"])
        assertTrue(second["readAt"].asLong() > first["readAt"].asLong())
    }

    /** Runs coroutines on Default, but waits a thousandth of each delay, so the minute between two polls passes in 60 ms. */
    @OptIn(InternalCoroutinesApi::class)
    private object Hurried : CoroutineDispatcher(), Delay {
        /**
         * Daemon thread, so the scheduler never keeps the JVM alive after the tests.
         */
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

        /**
         * Dispatching goes to Dispatchers.Default; only delays are changed.
         */
        override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.Default.dispatch(context, block)

        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            // A 60,000 ms delay resumes after 60 ms; any delay under 1,000 ms divides down to 0
            // and resumes at once.
            timer.schedule({ continuation.resume(Unit) }, timeMillis / 1000, TimeUnit.MILLISECONDS)
        }
    }
}

package app.cloud

import com.altatix.cloud.CloudEnvironment
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The agent's own jobs, through the program as the start builds it (no cloud is reached). */
class AgentJobsTest {
    private val home: Path = Files.createTempDirectory("agent-home")
    private val program = CloudProgram(Files.createDirectories(home.resolve("project")), home.resolve("data"), CloudEnvironment(mapOf("HOME" to home.toString())))

    @AfterTest
    fun close() = program.close()

    private fun run(line: String): List<String> = mutableListOf<String>().also { out -> runBlocking { program.run(line) { out += it } } }

    @Test
    fun `tools lists every tool once, then the prompt and the skills`() {
        val lines = run("tools")
        val tools = lines.filter { it.startsWith("tool ") }.map { it.substringAfter("tool ").substringBefore(':') }
        assertEquals(tools.distinct(), tools)
        assertTrue(listOf("cloud_sign_ins", "cloud_read", "show_choices", "read_skill", "make_cloud_board", "cloud_usage_sql", "kube_contexts").all { it in tools })
        assertTrue(lines.any { it.contains("You are the cloud agent") })
        assertTrue(lines.any { it.startsWith("skill boards:") })
    }

    @Test
    fun `skills follow the message - a cloud mention, a narrow match, no match`() {
        assertEquals("""["resources","usage"]""", run("""skills {"mentions": [{"cloud": {"connection": "c1", "service": "rds", "kind": "instance", "id": "db-1"}}]}""").single())
        assertEquals("""["boards","usage"]""", run("""skills {"text": "make a board"}""").single())
        val all = run("""skills {"text": "hello there"}""").single()
        assertTrue(listOf("setup", "boards", "kubernetes", "usage").all { "\"$it\"" in all }, all)
    }

    @Test
    fun `read_skill hands the skill's instructions, and refuses an unknown skill`() {
        assertTrue(run("""read_skill {"skill": "boards"}""").single().contains("\"summary\":\"boards\""))
        assertTrue(run("""read_skill {"skill": "nope"}""").single().startsWith("error tool: There is no skill `nope`."))
    }

    @Test
    fun `show_choices puts a card with the question and its answers`() {
        val out = run("""show_choices {"question": "Which account?", "choices": ["prod", "dev"]}""").single()
        assertTrue(out.contains("\"type\":\"choices\"") && out.contains("\"choices\":[\"prod\",\"dev\"]"), out)
        assertTrue(run("""show_choices {"question": "Which?", "choices": []}""").single().startsWith("error tool: choices is required."))
    }
}

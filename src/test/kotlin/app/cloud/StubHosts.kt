/*
 * Starts the local servers that a test class runs the program against, and stops them again. The
 * properties initialise in declaration order. The home copy comes first so the Kubernetes server
 * can write its kubeconfig into it. The two Python servers start next, each blocking until it
 * prints its port. env is built last from those ports and the Kubernetes URL. close works in
 * reverse: the Kubernetes server, then the child processes, then the home copy.
 */
package app.cloud

import com.altatix.client.Json
import com.altatix.cloud.CloudEnvironment
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import stubs.kube.KubeStandIn

/**
 * The stand-ins of stubs/ for one test class, started as stubs/start.sh starts them: a fresh temp copy of
 * stubs/home as HOME, each stand-in server on a free local port, stubs/bin first on PATH, and the settings
 * that point the program at them ([env]). [program] builds the program as the start does; [run] sends it one
 * command line and answers its lines.
 */
class StubHosts : AutoCloseable {
    /**
     * Every started process, kept so that close can end each one.
     */
    private val processes = mutableListOf<Process>()
    /**
     * Resolved against the working directory, so the tests must run from the folder that holds
     * stubs.
     */
    val stubs: Path = Path.of("stubs").toAbsolutePath()
    val home: Path = Files.createTempDirectory("stub-home").also { copy(stubs.resolve("home"), it) }

    /** The AWS API stand-in's port. */
    val awsPort = start("python3", stubs.resolve("aws/server.py").toString(), "--port", "0")

    /** The Google and Azure REST stand-in's port. */
    val restPort = start("python3", stubs.resolve("rest/server.py").toString(), "--port", "0")

    /** The Kubernetes API stand-in (run in this JVM); it writes its URL into the home's kubeconfig. */
    val kube = KubeStandIn(stubs.resolve("kube/cluster.yaml")).also { it.writeKubeconfig(home) }

    val env: Map<String, String> = mapOf(
        "HOME" to home.toString(),
        "PATH" to stubs.resolve("bin").toString() + File.pathSeparator + System.getenv("PATH").orEmpty(),
        "AWS_ENDPOINT_URL" to "http://127.0.0.1:$awsPort",
        "CLOUD_REST_URL" to "http://127.0.0.1:$restPort",
        "KUBE_STAND_IN_URL" to kube.url,
    )

    /** The program over the stand-in home's open folder, with its own data folder. */
    fun program(dataDir: Path = Files.createTempDirectory("stub-data")) =
        CloudProgram(home.resolve("project"), dataDir, CloudEnvironment(env))

    /** Runs one command [line] and answers the lines it printed. */
    fun run(program: CloudProgram, line: String): List<String> =
        runBlocking { mutableListOf<String>().also { out -> program.run(line) { out += it } } }

    /** Connects with the JSON [request] of `cloud.connect` and answers the connection's id. */
    fun connect(program: CloudProgram, request: String): String =
        Json.mapper.readTree(run(program, "cloud.connect {\"request\": $request}").single()).get("id").asString()

    /** Starts a stand-in that prints its port on its first line, and answers the port. */
    fun start(vararg command: String): Int {
        // stderr goes to a temp log file, while stdout stays a pipe so the first line can be read
        // for the port.
        val process = ProcessBuilder(*command)
            .redirectError(Files.createTempFile("stand-in", ".log").toFile())
            .start()
        processes += process
        // Only the first line is read. If the process ends before printing one, readLine gives
        // null and the "did not start" error is raised, while a non-numeric line throws
        // NumberFormatException.
        return process.inputReader().readLine()?.trim()?.toInt() ?: error("${command.joinToString(" ")} did not start")
    }

    override fun close() {
        kube.close()
        // destroy asks each process to end, then up to 5 seconds are waited for each in turn.
        processes.forEach { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        home.toFile().deleteRecursively()
    }

    private fun copy(from: Path, to: Path) = from.toFile().copyRecursively(to.toFile(), overwrite = true)
}

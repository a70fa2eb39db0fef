package app.cloud

import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.provider.ProviderTool
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds the cloud CLIs on this machine.
 *
 * Searches every directory on the inherited PATH, plus a few common install locations
 * and the home paths each tool declares.
 */
class ToolLocator(
    private val environment: CloudEnvironment,
    private val tools: List<ProviderTool> = ProviderRegistry.providerFacts.map { it.tool },
) {
    /** The environment the tools are looked up in, and run in. */
    val env: Map<String, String> get() = environment.env

    /** The path of this tool's executable, or null if it is not found. */
    fun findExecutable(toolName: String): Path? {
        // Rejects names outside [tools] with IllegalArgumentException, so only registered tools
        // are ever searched for.
        require(tools.any { it.name == toolName }) { "Not a cloud tool: $toolName" }

        val candidates = if (environment.isWindows) {
            // On Windows the .cmd wrapper is tried before .exe, then the bare name.
            listOf("$toolName.cmd", "$toolName.exe", toolName)
        } else {
            listOf(toolName)
        }

        // Directories are the outer loop, so an earlier directory wins over a better-ranked name
        // in a later one.
        return searchPaths()
            .asSequence()
            .flatMap { dir -> candidates.asSequence().map { dir.resolve(it) } }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }

    /** Whether each tool's executable was found, keyed by tool name. */
    fun checkAvailability(): Map<String, Boolean> =
        tools.associate { tool -> tool.name to (findExecutable(tool.name) != null) }

    /** How to install a tool -- [ProviderTool.install] -- or "" for a tool we do not know. */
    fun installOf(tool: String) = tools.firstOrNull { it.name == tool }?.install ?: ""

    private fun searchPaths(): List<Path> {
        // A missing PATH yields no entries; blank segments are dropped rather than becoming empty
        // paths.
        val inherited = environment.env["PATH"].orEmpty()
            .split(File.pathSeparator)
            .filter { it.isNotBlank() }
            .map { Path.of(it) }

        // Common install locations searched in addition to PATH.
        val known = listOf(
            Path.of("/opt/homebrew/bin"),
            Path.of("/usr/local/bin"),
            Path.of("/usr/bin"),
            environment.home.resolve(".local").resolve("bin"),
        )

        val tool = tools.flatMap { tool ->
            tool.homePaths.map { environment.home.resolve(it) }
        }

        return (inherited + known + tool).distinct()
    }
}

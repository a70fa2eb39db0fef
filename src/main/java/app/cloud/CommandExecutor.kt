package app.cloud

import com.altatix.cloud.setup.CommandResult
import com.altatix.process.ProcessSpec
import kotlin.time.Duration

/**
 * Resolves a provider CLI and runs it through the injected [ProcessRunner],
 * mapping failures to API statuses.
 *
 * Resolving the binary up front (the [resolver]) means a missing CLI is
 * reported as `424 Failed Dependency` with install instructions, rather than
 * as a later process error.
 */
class CommandExecutor(
    private val resolver: ToolLocator,
    private val processRunner: ProcessRunner = DefaultProcessRunner(),
) {
    suspend fun execute(command: String, args: List<String>, timeout: Duration): CommandResult {
        // Throwing inside the checkNotNull message lambda makes a missing CLI surface as a 424
        // ApiStatusException rather than an IllegalStateException.
        val exe = checkNotNull(resolver.findExecutable(command)) {
            throw ApiStatusException(424,
                "The `$command` command is not installed on this machine. ${resolver.installOf(command)}".trim())
        }

        return try {
            // The resolved executable path takes the place of the bare command name as the first
            // element.
            val spec = ProcessSpec(listOf(exe.toString()) + args, resolver.env)
            val result = processRunner.run(spec, timeout)
            CommandResult(result.exitCode, result.output, result.errors)
        } catch (e: ProcessError.Timeout) {
            // Only the first argument is echoed, so args plan, -out=x yield "`$command plan`".
            // inWholeSeconds truncates, so a 1.5 s timeout reads 1 s.
            throw ApiStatusException(
                504,
                "`$command ${args.firstOrNull().orEmpty()}` did not finish within ${timeout.inWholeSeconds} s.",
            )
        } catch (e: ProcessError.Start) {
            // A failed start also maps to 424; any other exception passes through unmapped.
            throw ApiStatusException(
                424,
                "Could not start `$command`: ${e.cause?.message}",
            )
        }
    }

    /**
     * Blocking variant of [execute] for callers outside a coroutine. A missing
     * command, a timeout or a failed start still throw.
     */
    fun executeBlocking(command: String, args: List<String>, timeout: Duration): CommandResult {
        // Same status mapping as execute; only the process call differs.
        val exe = checkNotNull(resolver.findExecutable(command)) {
            throw ApiStatusException(424,
                "The `$command` command is not installed on this machine. ${resolver.installOf(command)}".trim())
        }

        return try {
            val spec = ProcessSpec(listOf(exe.toString()) + args, resolver.env)
            val result = runProcessBlocking(processRunner, spec, timeout)
            CommandResult(result.exitCode, result.output, result.errors)
        } catch (e: ProcessError.Timeout) {
            throw ApiStatusException(
                504,
                "`$command ${args.firstOrNull().orEmpty()}` did not finish within ${timeout.inWholeSeconds} s.",
            )
        } catch (e: ProcessError.Start) {
            throw ApiStatusException(
                424,
                "Could not start `$command`: ${e.cause?.message}",
            )
        }
    }
}

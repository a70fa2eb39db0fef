/*
 * Runs a command to completion off the caller's thread and returns its exit code with both output
 * streams. run moves the blocking work onto the IO dispatcher with runInterruptible, so cancelling
 * the coroutine interrupts the thread waiting in waitFor. That wait then kills the process tree
 * and rethrows. Two daemon reader threads drain stdout and stderr while the wait goes on, and
 * their buffers are read only after a bounded join.
 */
package app.cloud

import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs processes with [ProcessBuilder]: stdin closed, stdout and stderr read on their own threads
 * so neither pipe fills up, and the process tree killed on timeout or cancellation.
 */
class DefaultProcessRunner : ProcessRunner {
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult =
        runInterruptible(Dispatchers.IO) { runBlockingProcess(spec, timeout) }

    /** The blocking run; interrupting the thread kills the process. */
    fun runBlockingProcess(spec: ProcessSpec, timeout: Duration): ProcessResult {
        val process = try {
            // Stdin comes from the platform's null device, so a child that asks for input sees end
            // of file instead of waiting on the caller. The spec's environment is merged over the
            // inherited one.
            ProcessBuilder(spec.command).apply { environment().putAll(spec.environment) }.redirectInput(ProcessBuilder.Redirect.from(nullFile())).start()
        } catch (e: IOException) {
            throw ProcessError.Start(e)
        }
        val output = StringBuilder()
        val errors = StringBuilder()
        val readers = listOf(
            Thread { process.inputStream.bufferedReader().readText().let { synchronized(output) { output.append(it) } } },
            Thread { process.errorStream.bufferedReader().readText().let { synchronized(errors) { errors.append(it) } } },
        ).onEach { it.isDaemon = true; it.start() }
        try {
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                kill(process)
                throw ProcessError.Timeout()
            }
        } catch (e: InterruptedException) {
            kill(process)
            throw e
        }
        // A child it left running (a browser a sign-in opened) may hold the pipes open, so the
        // readers are waited for a bounded time only.
        readers.forEach { it.join(PIPE_WAIT_MILLIS) }
        // Each reader appends its whole text once, at end of stream. A reader still blocked after
        // its join has appended nothing, so that stream comes back empty.
        return ProcessResult(process.exitValue(), synchronized(output) { output.toString() }, synchronized(errors) { errors.toString() })
    }

    private fun kill(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }

    private fun nullFile() = java.io.File(if (System.getProperty("os.name").orEmpty().startsWith("Windows")) "NUL" else "/dev/null")

    private companion object {
        const val PIPE_WAIT_MILLIS = 5_000L
    }
}

package app.cloud

import com.altatix.process.ProcessSpec
import kotlin.time.Duration

/** Runs a process to its end and collects what it printed. */
interface ProcessRunner {
    /** Runs [spec]; throws [ProcessError.Timeout] past [timeout] and [ProcessError.Start] when it cannot start. */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** How a process ended: its exit code, stdout and stderr. */
data class ProcessResult(val exitCode: Int, val output: String, val errors: String)

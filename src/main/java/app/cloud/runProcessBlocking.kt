package app.cloud

import com.altatix.process.ProcessSpec
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking

/** Runs [spec] through [runner] from code outside a coroutine, blocking the calling thread. */
fun runProcessBlocking(runner: ProcessRunner, spec: ProcessSpec, timeout: Duration): ProcessResult =
    (runner as? DefaultProcessRunner)?.runBlockingProcess(spec, timeout) ?: runBlocking { runner.run(spec, timeout) }

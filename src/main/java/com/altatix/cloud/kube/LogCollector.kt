/*
 * Follows one container's log on an IO job that fills a bounded queue, while the caller drains the
 * queue and sends lines in batches; closing the queue ends the loop, and cleanup cancels the job
 * and closes the stored watch.
 */
package com.altatix.cloud.kube

import app.cloud.ApiStatusException
import io.fabric8.kubernetes.client.dsl.LogWatch
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pumps the log stream into a buffered channel on a side job and forwards it to [send] in batches,
 * gathering whatever else arrives within a short window after the first line.
 */
internal suspend fun ProducerScope<List<KubeLogLine>>.collectLogs(
    tailLines: Int,
    manager: DefaultKubeManager,
    context: String,
    namespace: String,
    pod: String,
    container: String,
    profile: String,
) {
    // Checked before any job starts: 0 and 5000 pass, while -1 or 5001 fail with status 400.
    if (tailLines !in 0..5000) throw ApiStatusException(400, "Follow from 0 to 5000 lines back.")

    val queue = Channel<KubeLogLine>(capacity = 10_000)
    val watchRef = AtomicReference<LogWatch?>(null)

    val streamJob =
        launch(Dispatchers.IO) {
            try {
                manager.followLogs(
                    context,
                    namespace,
                    pod,
                    container,
                    tailLines,
                    profile,
                    queue,
                    watchRef,
                )
            } finally {
                // Runs even if following fails, so the receive loop below sees the close instead
                // of waiting forever.
                queue.close()
            }
        }

    try {
        while (true) {
            val first = queue.receiveCatching().getOrNull() ?: break
            val batch = mutableListOf(first)
            // For example, if one line arrives and 30 more follow within 120 ms, all 31 go out as
            // a single batch.
            delay(BATCH_WINDOW_MS)
            while (true) {
                queue.tryReceive().getOrNull()?.let { batch.add(it) } ?: break
            }
            send(batch)
        }
        streamJob.join()
    } finally {
        streamJob.cancel()
        runCatching { watchRef.get()?.close() }
    }
}

private const val BATCH_WINDOW_MS = 120L

/*
 * Tracks background work in a concurrent map keyed by a random UUID, so the app can list what is
 * running and what recently ended. begin stores a running Task and returns a Handle, and the
 * handle's complete, fail or cancel swap that entry for a copy with the end state, message and
 * clock time. Old ended tasks are removed only inside begin, so they pile up until the next begin.
 * Running tasks are never removed. tasks() sorts a snapshot of the current values.
 */
package app.cloud

import com.altatix.notification.Work
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Keeps the background work that is running or just ended, for the app to show. */
class TaskTracker(private val clock: () -> Long = { System.currentTimeMillis() }) {
    /** One piece of work: "running", "done", "failed" or "cancelled", with its closing [message]. */
    data class Task(
        val id: String,
        val work: Work,
        val startedAt: Long,
        val state: String = "running",
        val message: String? = null,
        val endedAt: Long? = null,
    )

    private val tasks = ConcurrentHashMap<String, Task>()

    /** Starts tracking [work]; the handle ends it. Only the latest [KEEP_ENDED] ended tasks are kept. */
    fun begin(work: Work): Handle {
        /**
         * Suppose 52 tasks have ended. Sorting newest end first and dropping 50 leaves the 2 that
         * ended earliest, and those are removed. Running tasks have a null endedAt and are
         * filtered out first.
         */
        tasks.values.filter { it.endedAt != null }.sortedByDescending { it.endedAt }.drop(KEEP_ENDED).forEach { tasks.remove(it.id) }
        val task = Task(UUID.randomUUID().toString(), work, clock())
        tasks[task.id] = task
        return Handle(task.id)
    }

    /** Every task, oldest first. */
    fun tasks(): List<Task> = tasks.values.sortedBy { it.startedAt }

    /** Ends one tracked task. */
    inner class Handle internal constructor(val id: String) {
        fun complete(message: String) = end("done", message)

        fun fail(message: String) = end("failed", message)

        fun cancel() = end("cancelled", null)

        private fun end(state: String, message: String?) {
            // computeIfPresent leaves a task that has already been removed as gone. Ending a task
            // twice overwrites the first state, message and end time.
            tasks.computeIfPresent(id) { _, task -> task.copy(state = state, message = message, endedAt = clock()) }
        }
    }

    companion object {
        private const val KEEP_ENDED = 50

        private val shared = TaskTracker()

        /** The tracker the whole app shares. */
        fun shared(): TaskTracker = shared
    }
}

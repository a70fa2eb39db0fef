/*
 * Classifies what a followed container's log should do once its stream ends, from the pod as last
 * read and the restart count seen when following began. presentOf gives the case; reconnect
 * reduces it to a yes once a new run starts or the end is reached, and restartsOf gives the count
 * to compare against. Container statuses are looked up by name among both regular and init
 * containers.
 */
package com.altatix.cloud.kube

import io.fabric8.kubernetes.api.model.Pod

/**
 * What a followed container's log does after its stream ended: it has [Ended] for good, its stream
 * is [Gone] while the same run goes on, the container [Restarted] into a new run, or it is
 * [Waiting] for its next run.
 */
sealed class LogRun {
    /** The pod is gone or finished: no further run follows. */
    object Ended : LogRun()

    /** The same run is still going; only the stream dropped. */
    object Gone : LogRun()

    /** A new run has started; [restarts] is the container's restart count now. */
    data class Restarted(val restarts: Int) : LogRun()

    /** The container is not running; the next run is the one after [restarts]. */
    data class Waiting(val restarts: Int) : LogRun()

    companion object {
        /** The container's restart count, 0 before it has a status, -1 when there is no pod. */
        fun restartsOf(pod: Pod?, container: String): Int {
            // -1 for no pod never equals a real count, so a later real count always differs from
            // it.
            if (pod == null) return -1
            // A container with no status yet counts as 0 restarts.
            return statusOf(pod, container)?.restartCount ?: 0
        }

        /** What the pod says now about a container last seen at [restarts]. */
        fun presentOf(restarts: Int, pod: Pod?, container: String): LogRun {
            // The end is checked first, so a stopped container that will never restart is Ended,
            // not Waiting.
            if (pod == null || finished(pod, container)) return Ended
            val now = restartsOf(pod, container)
            val running = statusOf(pod, container)?.state?.running != null
            // Last seen at 2: running at 3 gives Restarted(3), running at 2 gives Gone, and not
            // running gives Waiting with the current count.
            return when {
                running && now != restarts -> Restarted(now)
                running -> Gone
                else -> Waiting(now)
            }
        }

        /** True once the wait for the run after [waitingFor] is over: a new run or the end. */
        fun reconnect(waitingFor: Int, pod: Pod?, container: String): Boolean =
            presentOf(waitingFor, pod, container).let { it == Ended || it is Restarted }

        /**
         * The first status with the name is used, from regular containers before init containers.
         */
        private fun statusOf(pod: Pod, container: String) =
            (pod.status?.containerStatuses.orEmpty() + pod.status?.initContainerStatuses.orEmpty())
                .firstOrNull { it.name == container }

        /** Deleted, in a terminal phase, or a stopped container that is never restarted. */
        private fun finished(pod: Pod, container: String): Boolean =
            pod.metadata?.deletionTimestamp != null ||
                pod.status?.phase in setOf("Succeeded", "Failed") ||
                (pod.spec?.restartPolicy == "Never" && statusOf(pod, container)?.state?.terminated != null)
    }
}

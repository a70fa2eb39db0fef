package app.cloud

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

object PollingFlows {
    /**
     * Turns a suspending read into a [Flow] that re-reads on its own. A read is launched right
     * away and then after every wait; while one [read] is still running no further read is
     * launched. Each wait lasts [delayFor] milliseconds, given the last value read (null before
     * the first answer), and every value read is sent to the flow.
     */
    fun <T> pollingFlow(
        delayFor: (previous: T?) -> Long,
        read: suspend () -> T,
    ): Flow<T> =
        channelFlow {
            // Launched reads write this while the loop reads it.
            val last = AtomicReference<T>(null)
            var inFlight: Job? = null
            while (true) {
                // A slow read is never duplicated; polling waits until it ends.
                if (inFlight?.isActive != true) {
                    inFlight =
                        launch {
                            val value = read()
                            last.set(value)
                            send(value)
                        }
                }
                // The wait starts at launch, not when the read finishes, so delayFor may still see
                // the older value.
                delay(delayFor(last.get()))
            }
        }
}
